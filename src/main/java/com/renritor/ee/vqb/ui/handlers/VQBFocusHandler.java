/*
 * Moves keyboard focus to one area of the visual query builder, chosen by the id of the command
 * that fired. The presentation is taken first from the control that has focus and otherwise from
 * the active SQL editor. Each id then maps to the diagram canvas, the palette, the outline or
 * properties view, the SQL preview or the table folder list.
 */
package com.renritor.ee.vqb.ui.handlers;

import com.renritor.ee.vqb.ui.editor.VQBEditorPart;
import com.renritor.ee.vqb.ui.editor.VQBEditorPresentation;
import com.renritor.ee.vqb.ui.editor.panel.VQBEditorQueryPanel;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.EditDomain;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.ISources;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jkiss.dbeaver.erd.ui.ERDUIUtils;
import org.jkiss.dbeaver.erd.ui.editor.ERDEditorAdapter;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditorPresentation;

public class VQBFocusHandler extends AbstractHandler {

    /**
     * Command ids matched in execute's switch; an id not listed here reaches the default branch
     * and throws.
     */
    private static final String DIAGRAM_FOCUS = "org.jkiss.dbeaver.erd.focus.diagram";
    private static final String PALETTE_FOCUS = "org.jkiss.dbeaver.erd.focus.palette";
    private static final String OUTLINE_FOCUS = "org.jkiss.dbeaver.erd.focus.outline";
    private static final String PARAMETER_FOCUS = "org.jkiss.dbeaver.erd.focus.parameter";
    private static final String TABLE_FOCUS = "com.renritor.vqb.focus.table";
    private static final String QUERY_FOCUS = "com.renritor.vqb.focus.query";

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        VQBEditorPresentation vqbPresentation = getVQBPresentation(event);
        // With no presentation, or one without an editor, there is nothing to focus and the
        // command does nothing.
        if (vqbPresentation == null || vqbPresentation.getVQBEditor() == null) {
            return null;
        }
        switch (event.getCommand().getId()) {
            // forceFocus is used so that the canvas takes focus even when it would not accept it
            // through setFocus.
            case DIAGRAM_FOCUS -> vqbPresentation.getVQBEditor().getViewer().getControl().forceFocus();
            case PALETTE_FOCUS -> {
                Object adapter = vqbPresentation.getVQBEditor().getAdapter(EditDomain.class);
                // The palette viewer is reached through the EditDomain adapter and may be absent,
                // in which case focus stays where it was.
                if (adapter instanceof EditDomain editDomain && editDomain.getPaletteViewer() != null) {
                    editDomain.getPaletteViewer().getControl().setFocus();
                }
            }
            case OUTLINE_FOCUS -> ERDUIUtils.openOutline();
            case PARAMETER_FOCUS -> ERDUIUtils.openProperties();
            case QUERY_FOCUS -> {
                VQBEditorQueryPanel queryPanel = vqbPresentation.getQueryPanel();
                if (queryPanel != null) {
                    // A hidden preview is opened first so its editor can take focus; a visible one
                    // is not toggled, which would hide it.
                    if (!queryPanel.isPreviewVisible()) {
                        queryPanel.togglePreview();
                    }
                    queryPanel.getPreviewEditor().setFocus();
                }
            }
            case TABLE_FOCUS -> {
                if (vqbPresentation.getQueryPanel() != null) {
                    vqbPresentation.getQueryPanel().getFolderList().setFocus();
                }
            }
            // Any id other than those above throws an IllegalStateException that names the id.
            default -> throw new IllegalStateException("Unexpected value: " + event.getCommand().getId());
        }
        return null;
    }

    private static VQBEditorPresentation getVQBPresentation(ExecutionEvent event) {
        VQBEditorPresentation presentation = null;

        // The control that has focus is tried first: ERDEditorAdapter maps it to its editor, when
        // that is a VQBEditorPart.
        Control control = (Control) HandlerUtil.getVariable(event, ISources.ACTIVE_FOCUS_CONTROL_NAME);
        if (control != null && ERDEditorAdapter.getEditor(control) instanceof VQBEditorPart vqbEditor) {
            presentation = vqbEditor.getPresentation();
        }
        // Fallback when no presentation was found: the active SQL editor's active presentation is
        // used if it is the query builder; otherwise null is returned.
        if (presentation == null) {
            Object activeEditor = HandlerUtil.getVariable(event, ISources.ACTIVE_EDITOR_NAME);
            if (activeEditor instanceof SQLEditor sqlEditor) {
                SQLEditorPresentation activePresentation = sqlEditor.getActivePresentation();
                if (activePresentation instanceof VQBEditorPresentation vqbEditorPresentation) {
                    return vqbEditorPresentation;
                }
            }
        }
        return presentation;
    }
}
