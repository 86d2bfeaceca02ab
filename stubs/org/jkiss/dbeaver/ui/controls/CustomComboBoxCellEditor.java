// Stand-in for the host: a combo cell editor whose value is the combo's text (typed or chosen).
package org.jkiss.dbeaver.ui.controls;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;

public class CustomComboBoxCellEditor extends ComboBoxCellEditor {

    public CustomComboBoxCellEditor(ColumnViewer viewer, Composite parent, String[] items, int style) {
        super(parent, items, style);
    }

    @Override
    protected Object doGetValue() {
        return ((CCombo) getControl()).getText();
    }

    @Override
    protected void doSetValue(Object value) {
        ((CCombo) getControl()).setText(value == null ? "" : value.toString());
    }
}
