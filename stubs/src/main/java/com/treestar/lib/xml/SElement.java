// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A named XML element with typed attributes and child elements. */
public class SElement {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<SElement> children = new ArrayList<>();

    public SElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setString(String key, String value) {
        attributes.put(key, value);
    }

    /** The attribute's value, or "" when it is missing. */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String def) {
        String v = attributes.get(key);
        return v == null ? def : v;
    }

    public void setInt(String key, int value) {
        setString(key, Integer.toString(value));
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        String v = attributes.get(key);
        return v == null ? def : Integer.parseInt(v);
    }

    public void setDouble(String key, double value) {
        setString(key, Double.toString(value));
    }

    public double getDouble(String key) {
        return getDouble(key, 0);
    }

    public double getDouble(String key, double def) {
        String v = attributes.get(key);
        return v == null ? def : Double.parseDouble(v);
    }

    public void setBool(String key, boolean value) {
        setString(key, Boolean.toString(value));
    }

    public boolean getBool(String key) {
        return getBool(key, false);
    }

    public boolean getBool(String key, boolean def) {
        String v = attributes.get(key);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    /** Adds a child; a null child is ignored. */
    public void addContent(SElement child) {
        if (child != null) {
            children.add(child);
        }
    }

    /** The first child with this name, or null. */
    public SElement getChild(String childName) {
        for (SElement c : children) {
            if (c.name.equals(childName)) {
                return c;
            }
        }
        return null;
    }

    public List<SElement> getChildren() {
        return children;
    }

    /** The element as XML text. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(name);
        attributes.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(escape(v)).append('"'));
        if (children.isEmpty()) {
            return sb.append("/>").toString();
        }
        sb.append('>');
        children.forEach(sb::append);
        return sb.append("</").append(name).append('>').toString();
    }

    private static String escape(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
