// Stand-in for the host: a message dialog with a toggle whose buttons return the IDialogConstants ids.
package org.jkiss.dbeaver.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class ConfirmationDialog extends MessageDialogWithToggle {

    public ConfirmationDialog(Shell parentShell, String title, Image image, String message, int dialogType,
                              String[] buttonLabels, int defaultIndex, String toggleMessage, boolean toggleState) {
        super(parentShell, title, image, message, dialogType, buttonLabels, defaultIndex, toggleMessage, toggleState);
    }

    public static String[] getButtonLabels(int kind) {
        return switch (kind) {
            case QUESTION -> new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL};
            case QUESTION_WITH_CANCEL -> new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL};
            case CONFIRM -> new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL};
            default -> new String[]{IDialogConstants.OK_LABEL};
        };
    }

    public static int getDefaultIndex(int kind, int dialogType) {
        return 0;
    }
}
