/*
 * Switches the visual query panel of the active SQL editor between its diagram and text edit modes
 * and shows the current mode as the item's checked mark. Both methods find the panel the same way,
 * so the mark always reads the panel's own state.
 */
package com.renritor.ee.vqb.ui.handlers;

import com.renritor.ee.vqb.ui.editor.panel.VQBEditorQueryPanel;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;

public class ShowQueryBuilderTextModeHandler extends AbstractHandler implements IElementUpdater {

    @Override
    public Object execute(ExecutionEvent event) {
        IEditorPart activeEditor = HandlerUtil.getActiveEditor(event);
        // Without an SQL editor holding the panel, the command is a no-op that returns null.
        if (activeEditor instanceof SQLEditor) {
            VQBEditorQueryPanel panel = ((SQLEditor) activeEditor).getExtraPresentationPanel(VQBEditorQueryPanel.class);
            if (panel != null) {
                panel.toggleEditMode();
            }
        }
        return null;
    }

    @Override
    public void updateElement(UIElement element, Map parameters) {
        IWorkbenchWindow window = element.getServiceLocator().getService(IWorkbenchWindow.class);
        // No active window or page means there is no editor to read, so the mark is not touched.
        if (window == null || window.getActivePage() == null) {
            return;
        }
        IEditorPart activeEditor = window.getActivePage().getActiveEditor();
        if (activeEditor instanceof SQLEditor) {
            VQBEditorQueryPanel panel = ((SQLEditor) activeEditor).getExtraPresentationPanel(VQBEditorQueryPanel.class);
            // Checked only when the panel exists and reports text edit mode; a missing panel gives
            // unchecked.
            element.setChecked(panel != null && panel.isTextEditMode());
        }
    }
}
