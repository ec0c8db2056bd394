// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.flowjo.commonplatform.discovery.dimensionalityreduction;

import com.treestar.lib.gui.numberfields.RangedIntegerTextField;

/** Shared parts of the dimensionality-reduction panels. */
public abstract class AbstractDimensionalityReductionPanel {
    /** A whole-number field from min to max showing def. */
    public static RangedIntegerTextField createRangedIntegerTextField(int min, int max, int def) {
        RangedIntegerTextField field = new RangedIntegerTextField(min, max);
        field.setValue(def);
        return field;
    }
}
