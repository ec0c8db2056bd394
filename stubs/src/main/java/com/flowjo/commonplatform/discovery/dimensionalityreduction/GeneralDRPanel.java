// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.flowjo.commonplatform.discovery.dimensionalityreduction;

/** The panel holding the play (run) button of a dimensionality reduction. */
public class GeneralDRPanel {
    private static boolean playButtonEnabled = true;

    public static void localPack() {
    }

    public static void setPlayButtonEnabled(boolean enabled) {
        playButtonEnabled = enabled;
    }

    /** With no warning standing, the run may start. */
    public static void decidePlayButtonValidity() {
        playButtonEnabled = TSNEPanel.getWarningMessages().length == 0;
    }
}
