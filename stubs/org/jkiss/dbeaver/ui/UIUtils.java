// Stand-in for the host: small SWT/JFace helpers (placeholders, confirmations, UI thread, dialog settings).
package org.jkiss.dbeaver.ui;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.jkiss.dbeaver.ui.controls.CustomSashForm;

public class UIUtils {

    /**
     * These settings stay in memory in this stub and are lost when the program exits, whereas
     * DBeaver's getDialogSettings works on its UI plugin's saved dialog settings.
     */
    private static final DialogSettings DIALOG_SETTINGS = new DialogSettings("Workbench");

    public static Composite createPlaceholder(Composite parent, int columns) {
        Composite placeholder = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        placeholder.setLayout(layout);
        return placeholder;
    }

    public static boolean confirmAction(Shell shell, String title, String question) {
        return MessageDialog.openQuestion(shell, title, question);
    }

    public static void asyncExec(Runnable runnable) {
        Display.getDefault().asyncExec(runnable);
    }

    public static void syncExec(Runnable runnable) {
        if (Display.getCurrent() != null) {
            runnable.run();
        } else {
            Display.getDefault().syncExec(runnable);
        }
    }

    public static synchronized IDialogSettings getDialogSettings(String name) {
        IDialogSettings section = DIALOG_SETTINGS.getSection(name);
        return section != null ? section : DIALOG_SETTINGS.addNewSection(name);
    }

    public static CustomSashForm createPartDivider(IWorkbenchPart part, Composite parent, int style) {
        return new CustomSashForm(parent, style);
    }

    public static void updateContributionItems(IContributionManager manager) {
        for (IContributionItem item : manager.getItems()) {
            item.update();
        }
        manager.update(true);
    }
}
