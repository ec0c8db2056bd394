// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.flowjo.commonplatform.discovery.dimensionalityreduction;

import com.treestar.lib.i18n.FJMessage;

/** The tSNE panel; keeps the warnings it shows. */
public class TSNEPanel {
    private static String[] warnings = new String[0];

    public static void showCustomWarningMessages(String[] messages, FJMessage.Type type) {
        warnings = messages.clone();
    }

    public static String[] getWarningMessages() {
        return warnings;
    }
}
