// Stand-in for the host: the workbench services (errors are logged and shown in a message dialog with their reason).
package org.jkiss.dbeaver.runtime;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.utils.GeneralUtils;

public class DBWorkbench {

    private static final Log log = Log.getLog(DBWorkbench.class);

    private static final DBPPlatformUI PLATFORM_UI = new DBPPlatformUI() {
        @Override
        public void showError(String title, String message) {
            showError(title, message, null);
        }

        @Override
        public void showError(String title, String message, Throwable error) {
            log.error(title + ": " + message, error);
            String text = withReason(withReason(message, error), GeneralUtils.getRootCause(error));
            Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
            Runnable open = () -> MessageDialog.openError(display.getActiveShell(), title, text);
            if (display.getThread() == Thread.currentThread()) {
                open.run();
            } else {
                display.syncExec(open);
            }
        }
    };

    private static String withReason(String text, Throwable error) {
        return error == null || error.getMessage() == null || text.contains(error.getMessage()) ? text : text + "\n\n" + error.getMessage();
    }

    /**
     * Returns one fixed implementation defined above in this stub, whereas DBeaver's DBWorkbench
     * returns the UI of the running platform.
     */
    public static DBPPlatformUI getPlatformUI() {
        return PLATFORM_UI;
    }
}
