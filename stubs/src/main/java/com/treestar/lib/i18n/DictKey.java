// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.i18n;

/** A key of the host's message dictionary; this stand-in has no translations, so the key is the text. */
public class DictKey {
    private final String key;

    public DictKey(String key) {
        this.key = key;
    }

    public String lookup() {
        return key;
    }
}
