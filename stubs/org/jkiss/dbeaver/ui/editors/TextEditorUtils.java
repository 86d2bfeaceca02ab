// Stand-in for the host: text editor helpers (there are no host key bindings to enable here).
package org.jkiss.dbeaver.ui.editors;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPartSite;

public class TextEditorUtils {

    public static void enableHostEditorKeyBindingsSupport(IWorkbenchPartSite site, Control control) {
    }
}
