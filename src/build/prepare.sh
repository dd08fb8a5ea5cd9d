#!/usr/bin/env bash
# Maven's generate-sources step: puts the AARs' classes on the class path, compiles the resources with
# Debian's aapt (the libraries' R classes into target/generated-sources/r), tells Robolectric where the
# manifest and resources are, and makes the TLS keys of the storage stand-in in stubs/.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/stubs"
res=()
pkgs=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$t/classes
    if [[ $aar == */test/* ]]; then
        [ -e "$t/aar/main/$name.aar" ] && continue
        out=$t/test-classes
    fi
    d=$t/aar/x/$name
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ "$out" = "$t/classes" ]; then
        [ -d "$d/res" ] && res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/tracker.ap_"
# The checked-in R.java is the app's R.
rm -f "$t/generated-sources/r/su/tortano/tracker/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/tracker.ap_
android_custom_package=su.tortano.tracker
EOF
if [ ! -f "$t/stubs/trust.p12" ]; then
    keytool -genkeypair -alias storage -keyalg RSA -keysize 2048 -validity 3650 -dname CN=storage.yandexcloud.net \
        -ext san=dns:storage.yandexcloud.net -keystore "$t/stubs/storage.p12" -storetype PKCS12 -storepass changeit
    keytool -exportcert -alias storage -keystore "$t/stubs/storage.p12" -storepass changeit -file "$t/stubs/storage.crt"
    keytool -importcert -noprompt -alias storage -file "$t/stubs/storage.crt" -keystore "$t/stubs/trust.p12" \
        -storetype PKCS12 -storepass changeit
fi
