// Stand-in for the host: one page of a tabbed folder composite.
package org.jkiss.dbeaver.ui.controls.folders;

import org.eclipse.swt.widgets.Composite;

public interface ITabbedFolder {

    void createControl(Composite parent);
}
