package com.cynovik.museum.navigation;

/**
 * Settings of the NTT vibration navigation device; ConfigActivity edits and stores them.
 */
public class NttSettings {

    private static int sNttPort = 5000;
    private static boolean sAutoDirMode = false;
    /**
     * 1 continuous, 2 intermittent, 3 sinusoidal amplitude modulation.
     */
    private static int sStimPattern = 1;

    public static int getNttPort() {
        return sNttPort;
    }

    public static void setNttPort(int nttPort) {
        sNttPort = nttPort;
    }

    public static boolean isAutoDirMode() {
        return sAutoDirMode;
    }

    public static void setAutoDirMode(boolean autoDirMode) {
        sAutoDirMode = autoDirMode;
    }

    public static int getStimPattern() {
        return sStimPattern;
    }

    public static void setStimPattern(int stimPattern) {
        sStimPattern = stimPattern;
    }
}
