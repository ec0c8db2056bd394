// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.data;

public class StringUtil {
    /** s without a trailing suffix, e.g. rtrim("a.fcs", ".fcs") is "a". */
    public static String rtrim(String s, String suffix) {
        return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
