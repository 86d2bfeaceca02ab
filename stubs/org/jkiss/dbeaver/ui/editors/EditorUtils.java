// Stand-in for the host: editor helpers (no key binding contexts and no auto-save job here).
package org.jkiss.dbeaver.ui.editors;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPartSite;

public class EditorUtils {

    public static void trackControlContext(IWorkbenchPartSite site, Control control, String contextId) {
    }

    public static boolean isInAutoSaveJob() {
        return false;
    }
}
