// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui.numberfields;

import java.awt.Dimension;

/** A RangedDoubleTextField for whole numbers. */
public class RangedIntegerTextField extends RangedDoubleTextField {
    public RangedIntegerTextField(int min, int max) {
        super(min, max, new IntlFormatter(0));
    }

    public RangedIntegerTextField(int min, int max, Dimension size) {
        this(min, max);
        setPreferredSize(size);
    }

    @Override
    protected boolean accepts(double d) {
        return d == Math.rint(d) && super.accepts(d);
    }

    public int getInt() {
        return (int) getDouble();
    }
}
