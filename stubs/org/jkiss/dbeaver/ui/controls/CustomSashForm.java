// Stand-in for the host: a sash form with a border switch.
package org.jkiss.dbeaver.ui.controls;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

public class CustomSashForm extends SashForm {

    public CustomSashForm(Composite parent, int style) {
        super(parent, style);
    }

    public void setShowBorders(boolean showBorders) {
        setSashWidth(showBorders ? 5 : 3);
    }
}
