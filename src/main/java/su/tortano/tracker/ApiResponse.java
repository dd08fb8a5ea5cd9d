package su.tortano.tracker;

import java.util.List;

public class ApiResponse {
    List<Point> points;
}
