/*
 * Runs the query builder's commands through handlers the way their tool items do. Each test checks
 * the effect on the panel or on keyboard focus, plus the checked state that the handler reports
 * back through IElementUpdater. The preview toggle is also checked across a second editor to show
 * that its state is remembered. The focus commands are checked for each target, for their debug
 * output and for an unknown id.
 */
package com.renritor.ee.vqb.ui.handlers;

import com.renritor.ee.vqb.VQBConstants;
import com.renritor.ee.vqb.VQBTestSupport;
import com.renritor.ee.vqb.example.QueryBuilderExample;
import com.renritor.ee.vqb.ui.editor.panel.VQBEditorQueryPanel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.commands.IElementUpdater;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandsTest extends VQBTestSupport {

    /**
     * Runs the command as its tool item does and returns the item's checked state after the
     * handler updates it.
     */
    private boolean run(String commandId, AbstractHandler handler) {
        // After running the command, a throwaway check tool item is handed to the handler's
        // updateElement, so its selection shows the state the handler reports.
        QueryBuilderExample.executeCommand(editor, commandId, handler);
        waitForJobs();
        ToolItem item = new ToolItem(new ToolBar(shell, SWT.NONE), SWT.CHECK);
        ((IElementUpdater) handler).updateElement(new QueryBuilderExample.ToolItemElement(item, editor), Map.of());
        return item.getSelection();
    }

    private Control focus(String commandId) {
        // One focus handler serves every focus command id; the result is whatever control holds
        // focus after pending jobs.
        QueryBuilderExample.executeCommand(editor, commandId, new VQBFocusHandler());
        waitForJobs();
        return display.getFocusControl();
    }

    @Test
    void previewCommandTogglesAndRemembersPreview() throws Exception {
        openBuilder("SELECT o.id");
        // The preview starts visible, so the first toggle hides it and reports unchecked.
        assertFalse(run(VQBConstants.CMD_TOGGLE_PREVIEW, new ShowQueryBuilderPreviewHandler()));
        assertFalse(panel().isPreviewVisible());
        SQLEditor second = QueryBuilderExample.openEditor(shell, dataSource, QueryBuilderExample.SCRIPT);
        second.switchPresentation(VQBConstants.PRESENTATION_ID);
        waitForJobs();
        // A builder opened later in a second editor starts with the preview hidden, so the state
        // outlives the first panel.
        assertFalse(second.getExtraPresentationPanel(VQBEditorQueryPanel.class).isPreviewVisible());
        assertTrue(run(VQBConstants.CMD_TOGGLE_PREVIEW, new ShowQueryBuilderPreviewHandler()));
        assertTrue(panel().isPreviewVisible());
        // Showing it again stores false under previewHidden in the panel settings.
        assertFalse(VQBEditorQueryPanel.getPanelSettings().getBoolean("previewHidden"));
    }

    @Test
    void textModeCommandTogglesActiveTab() {
        openBuilder("SELECT o.id");
        panel().getFolderList().switchFolder(VQBEditorQueryPanel.FOLDER_ID_WHERE);
        // On the WHERE tab the command switches text mode on and reports checked.
        assertTrue(run(VQBConstants.CMD_TOGGLE_SQL_MODE, new ShowQueryBuilderTextModeHandler()));
        assertTrue(panel().isTextEditMode());
        assertFalse(run(VQBConstants.CMD_TOGGLE_SQL_MODE, new ShowQueryBuilderTextModeHandler()));
        panel().getFolderList().switchFolder(VQBEditorQueryPanel.FOLDER_ID_SELECT);
        // On the columns tab the command reports unchecked.
        assertFalse(run(VQBConstants.CMD_TOGGLE_SQL_MODE, new ShowQueryBuilderTextModeHandler()));
    }

    @Test
    void focusCommandsMoveFocus() {
        openBuilder("SELECT o.id");
        // The palette command focuses the same diagram viewer control as the diagram command.
        assertSame(builder().getViewer().getControl(), focus("org.jkiss.dbeaver.erd.focus.diagram"));
        assertSame(builder().getViewer().getControl(), focus("org.jkiss.dbeaver.erd.focus.palette"));
        // Hides the preview, so the query focus command must show it again before it can focus it.
        panel().togglePreview();
        assertSame(panel().getPreviewEditor().getTextViewer().getTextWidget(), focus("com.renritor.vqb.focus.query"));
        assertTrue(panel().isPreviewVisible());
        focus("org.jkiss.dbeaver.erd.focus.diagram");
        Control tables = focus("com.renritor.vqb.focus.table");
        // Focus may land on the folder list or on one of its direct children.
        assertTrue(tables == panel().getFolderList() || tables.getParent() == panel().getFolderList());

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // With vqb.debug set, the outline and parameter commands only write a line to stderr,
        // which is captured here and restored in the finally block.
        System.setProperty("vqb.debug", "true");
        System.setErr(new PrintStream(log, true));
        try {
            focus("org.jkiss.dbeaver.erd.focus.outline");
            focus("org.jkiss.dbeaver.erd.focus.parameter");
        } finally {
            System.setErr(err);
            System.clearProperty("vqb.debug");
        }
        assertTrue(log.toString().contains("outline view") && log.toString().contains("properties view"));
        // An unknown id surfaces as an IllegalStateException whose cause carries the message.
        IllegalStateException error = assertThrows(IllegalStateException.class, () -> focus("com.renritor.vqb.focus.unknown"));
        assertEquals("Unexpected value: com.renritor.vqb.focus.unknown", error.getCause().getMessage());
    }
}
