// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.flowjo.commonplatform.discovery.dimensionalityreduction;

import com.treestar.lib.gui.numberfields.RangedDoubleTextField;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/** When a number field loses focus, text it does not take is replaced by its value. */
public class TextValidator extends FocusAdapter {
    @Override
    public void focusLost(FocusEvent e) {
        if (e.getSource() instanceof RangedDoubleTextField) {
            RangedDoubleTextField field = (RangedDoubleTextField) e.getSource();
            field.setDouble(field.getDouble());
        }
    }
}
