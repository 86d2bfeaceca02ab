// Stand-in for the host: a Boolean cell editor that toggles and applies its value when activated.
package org.jkiss.dbeaver.ui.controls;

import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.swt.widgets.Composite;

public class CustomCheckboxCellEditor extends CheckboxCellEditor {

    public CustomCheckboxCellEditor(Composite parent, int style) {
        super(parent, style);
    }
}
