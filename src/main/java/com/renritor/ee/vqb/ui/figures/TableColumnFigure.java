/*
 * Diagram figure for one table column, reusing the ERD attribute item figure; updateLabels resets
 * its label to the attribute's current name.
 */
package com.renritor.ee.vqb.ui.figures;

import org.jkiss.dbeaver.erd.ui.figures.AttributeItemFigure;
import org.jkiss.dbeaver.erd.ui.part.AttributePart;

public class TableColumnFigure extends AttributeItemFigure {
    public TableColumnFigure(AttributePart part) {
        super(part);
    }

    public void updateLabels() {
        getLabel().setText(getAttribute().getName());
    }
}
