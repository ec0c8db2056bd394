// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui.numberfields;

import java.text.ParseException;

/**
 * A number field that takes typed numbers only from min to max: text that is not such a number
 * leaves the last value taken. Values set by the program are taken as given.
 */
public class RangedDoubleTextField extends FJFormattedTextField {
    private final double min;
    private final double max;
    private final IntlFormatter formatter;
    private double value;

    public RangedDoubleTextField(double min, double max, IntlFormatter formatter) {
        this.min = min;
        this.max = max;
        this.formatter = formatter;
        setFocusLostBehavior(PERSIST);
        setColumns(6);
        setDouble(min);
    }

    protected boolean accepts(double d) {
        return d >= min && d <= max;
    }

    /** The typed number when it is in range, else the last value taken. */
    public double getDouble() {
        try {
            double typed = formatter.parse(getText());
            if (accepts(typed)) {
                value = typed;
            }
        } catch (ParseException e) {
            // keep the last value taken
        }
        return value;
    }

    public void setDouble(double d) {
        value = d;
        setText(formatter.format(d));
    }

    @Override
    public void setValue(Object v) {
        if (v instanceof Number) {
            setDouble(((Number) v).doubleValue());
        } else {
            super.setValue(v);
        }
    }
}
