// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.i18n;

/** Message kinds of the host's warning panels. */
public class FJMessage {
    public enum Type { ERROR, WARNING, INFO }
}
