package logic;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * Small helpers of the Seurat plugin: run IDs, the R name of the chosen differential
 * expression test, and opening a folder for the user.
 */
public class utilities {

    private static final String SALT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * One generator is shared by every call.
     */
    private static final SecureRandom random = new SecureRandom();

    /** A random run ID of n capital letters and digits, e.g. "K7QZ" for n 4. */
    public static String getSaltString(int n) {
        StringBuilder salt = new StringBuilder();
        // An n of zero or less returns an empty string.
        while (salt.length() < n) {
            salt.append(SALT_CHARS.charAt(random.nextInt(SALT_CHARS.length())));
        }
        return salt.toString();
    }

    /**
     * Maps a label of the "DE Stat Model" combo box to the test name R's Seurat takes. Any
     * other label gives the plugin's default test, negbinom.
     */
    public static String getDEMethod(String label) {
        // Labels must match exactly, including case. A null label throws NullPointerException, as
        // a switch on a String does.
        switch (label) {
            case "Wilcox":
                return "wilcox";
            case "Bi-modal":
                return "bimod";
            case "AUC Classifier(ROC)":
                return "roc";
            case "Student's t-test":
                return "t";
            case "tobit":
                return "tobit";
            case "poisson":
                return "poisson";
            default:
                return "negbinom";
        }
    }

    /** Opens the folder in the desktop's file manager. */
    public static void openFolder(File folder) throws IOException {
        // Throws UnsupportedOperationException where Desktop is not supported, and
        // HeadlessException in a headless JVM.
        Desktop.getDesktop().open(folder);
    }
}
