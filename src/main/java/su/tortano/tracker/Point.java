/*
 * Mutable holder for one tracked position: coordinates, speeds, times, user id and user name.
 */
package su.tortano.tracker;

public class Point {
    double lat;
    double lon;
    double alt;
    double speed;
    double v_speed;
    int datetime;
    String user_id;
    long timestamp;
    String user_name;

}
