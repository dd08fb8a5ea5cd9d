// Stand-in for the live tracking server and the app's update storage, which cannot be had here.
// Run on its own as root (ports 80 and 443), after `mvn test` has made its TLS key in target/stubs:
//   java stubs/TrackerServer.java
// UDP 5353 and HTTP 80 (POST /send_location/v2/1) take `<polyline>,<pilot_id>`, print the decoded points
// and answer 200; HTTPS 443 serves the files of stubs/storage (app.json) as storage.yandexcloud.net.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackerServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/send_location/v2/1", exchange -> {
            print("HTTP", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, 200, new byte[0]);
        });
        http.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stubs/storage.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            Path file = Path.of("stubs/storage", Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(file)) {
                answer(exchange, 200, Files.readAllBytes(file));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
        https.start();

        System.out.println("Listening: UDP 5353, HTTP 80, HTTPS 443");
        try (DatagramSocket udp = new DatagramSocket(5353)) {
            byte[] buffer = new byte[65535];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                print("UDP", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // `<polyline>,<pilot_id>`: each point is the deltas of lat, lon, alt (times 1e7) and time.
    private static synchronized void print(String via, String body) {
        int comma = body.lastIndexOf(',');
        String polyline = body.substring(0, Math.max(comma, 0));
        System.out.println(via + " pilot " + body.substring(comma + 1) + ":");
        long[] values = new long[4];
        int index = 0;
        while (index < polyline.length()) {
            for (int i = 0; i < 4; i++) {
                long result = 0;
                int shift = 0;
                int chunk;
                do {
                    chunk = polyline.charAt(index++) - 63;
                    result |= (long) (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                values[i] += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            System.out.printf("  lat %.7f lon %.7f alt %.7f time %d%n", values[0] / 1e7, values[1] / 1e7, values[2] / 1e7, values[3]);
        }
    }
}
