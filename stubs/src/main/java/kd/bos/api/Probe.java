/*
 * Stand-in for the platform's monitoring probe kd.bos.api.Probe. The platform counts the calls a
 * request makes (here "http"); no monitor reads them in this stand-in, so a touch does nothing.
 */
package kd.bos.api;

public class Probe {

    public static void touch(String kind) {
    }
}
