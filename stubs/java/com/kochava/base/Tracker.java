/*
 * Stand-in for Kochava's Tracker, which no package registry serves. It holds only what
 * KochavaManager calls: the class Tracker.Configuration, by which the SDK detects Kochava, and
 * getAttribution(), the attribution JSON that Kochava's server gave this install. There is no
 * Kochava server here: the host (a test) hands that answer in with setAttribution.
 */
package com.kochava.base;

public final class Tracker {

    private static volatile String attribution = "";

    private Tracker() {
    }

    /** The attribution JSON received so far, or "" while there is none. */
    public static String getAttribution() {
        return attribution;
    }

    public static void setAttribution(String json) {
        attribution = json == null ? "" : json;
    }

    public static final class Configuration {
    }
}
