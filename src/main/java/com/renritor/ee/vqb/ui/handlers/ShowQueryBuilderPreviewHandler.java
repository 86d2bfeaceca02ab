/*
 * Toggles and reflects whether the SQL preview of the visual query panel is shown in the active
 * SQL editor. execute flips the preview on the panel that the editor returns for
 * VQBEditorQueryPanel, and updateElement sets the menu or toolbar item's checked mark from that
 * same panel, so the handler keeps no state of its own.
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

public class ShowQueryBuilderPreviewHandler extends AbstractHandler implements IElementUpdater {

    @Override
    public Object execute(ExecutionEvent event) {
        IEditorPart activeEditor = HandlerUtil.getActiveEditor(event);
        // Only SQL editors carry the panel; any other editor, or an SQL editor without the panel,
        // makes the command do nothing.
        if (activeEditor instanceof SQLEditor) {
            VQBEditorQueryPanel panel = ((SQLEditor) activeEditor).getExtraPresentationPanel(VQBEditorQueryPanel.class);
            if (panel != null) {
                panel.togglePreview();
            }
        }
        return null;
    }

    @Override
    public void updateElement(UIElement element, Map parameters) {
        IWorkbenchWindow window = element.getServiceLocator().getService(IWorkbenchWindow.class);
        // Updates can arrive while no window or page is active, and then the checked mark is left
        // as it was.
        if (window == null || window.getActivePage() == null) {
            return;
        }
        IEditorPart activeEditor = window.getActivePage().getActiveEditor();
        // If the active editor is not an SQL editor, the checked mark is left unchanged rather
        // than cleared.
        if (activeEditor instanceof SQLEditor) {
            VQBEditorQueryPanel panel = ((SQLEditor) activeEditor).getExtraPresentationPanel(VQBEditorQueryPanel.class);
            element.setChecked(panel != null && panel.isPreviewVisible());
        }
    }
}
