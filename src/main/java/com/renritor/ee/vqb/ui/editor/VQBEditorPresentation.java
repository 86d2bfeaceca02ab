/*
 * Shows the SQL editor's active query as a visual builder diagram and writes the edited query back
 * into the editor text. createPresentation hooks a listener into the SQL editor, builds the
 * diagram part and parses the query at the caret. Showing the presentation again re-parses that
 * query. Diagram edits stay in the part until doSave, or an execute or explain event, calls
 * updateQueryInEditor, which replaces the query's range in the document. Hiding while dirty asks
 * whether to save, discard or stay, unless a stored preference says to always save.
 */
package com.renritor.ee.vqb.ui.editor;

import com.renritor.ee.vqb.VQBConstants;
import com.renritor.ee.vqb.VQBFeatures;
import com.renritor.ee.vqb.internal.ui.VQBMessages;
import com.renritor.ee.vqb.internal.ui.VQBUIActivator;
import com.renritor.ee.vqb.ui.editor.panel.VQBEditorQueryPanel;
import com.renritor.ee.vqb.ui.builder.VQBQueryInfo;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISaveablePart;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceListener;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.model.sql.SQLScriptElement;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.CustomSelectionProvider;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.ConfirmationDialog;
import org.jkiss.dbeaver.ui.editors.EditorUtils;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditorListenerDefault;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditorPresentation;
import org.jkiss.dbeaver.utils.RuntimeUtils;

public class VQBEditorPresentation implements SQLEditorPresentation, ISaveablePart {

    private static final Log log = Log.getLog(VQBEditorPresentation.class);

    /**
     * Both fields are set only in createPresentation, and the other methods dereference them
     * without null checks, so that method must run first.
     */
    private SQLEditor sqlEditor;
    private VQBEditorPart vqbEditor;

    /**
     * Registered in createPresentation and removed again in dispose.
     */
    private SQLListener sqlListener;

    public VQBEditorPresentation() {
    }

    public SQLEditor getSQLEditor() {
        return sqlEditor;
    }

    public VQBEditorPart getVQBEditor() {
        return vqbEditor;
    }

    @Override
    public void createPresentation(Composite parent, SQLEditor editor) {
        this.sqlEditor = editor;

        this.sqlListener = new SQLListener();
        this.sqlEditor.addListener(sqlListener);

        vqbEditor = new VQBEditorPart(this);
        // Failures in init, control creation or the first parse are only logged, so the part may
        // exist without a usable viewer.
        try {
            vqbEditor.init(editor.getEditorSite(), editor.getEditorInput());
            vqbEditor.createPartControl(parent);
            // Parse input query
            parseActiveQuery();
        } catch (Exception e) {
            log.error("Error creating ERD panel", e); //$NON-NLS-1$
        }

        // Runs whether or not the try block above failed.
        VQBFeatures.VQB_OPEN.use();
    }

    @Override
    public void showPresentation(SQLEditor editor, boolean onOpen) {
        // On first opening, createPresentation has already parsed the query, so only later
        // switches re-parse and pick up text edited in the SQL editor meanwhile.
        if (!onOpen) {
            // Parse query anyway
            parseActiveQuery();
        }
        // On macOS the diagram canvas is explicitly redrawn every time the presentation is shown.
        if (RuntimeUtils.isMacOS()) {
            forceRefresh();
        }
    }

    @Override
    public boolean canHidePresentation(SQLEditor editor) {
        // Only a dirty diagram can block hiding or trigger a save.
        if (isDirty()) {
            // Ask whether to save changes
            ConfirmationDialog confirmationDialog = null;
            int result;
            // When the stored preference is set, the dialog is skipped and the answer is treated
            // as YES.
            if (VQBUIActivator.getDefault().getPreferences().getBoolean(VQBConstants.PREF_SAVE_QUERY_ALWAYS)) {
                result = IDialogConstants.YES_ID;
            } else {
                confirmationDialog = new ConfirmationDialog(
                    editor.getEditorControlWrapper().getShell(),
                    VQBMessages.query_builder_handler_execute_confirmation_dialog_title,
                    null,
                    VQBMessages.query_builder_handler_execute_confirmation_dialog_message,
                    MessageDialog.WARNING,
                    ConfirmationDialog.getButtonLabels(MessageDialog.QUESTION_WITH_CANCEL),
                    ConfirmationDialog.getDefaultIndex(MessageDialog.QUESTION_WITH_CANCEL, MessageDialog.WARNING),
                    VQBMessages.query_builder_handler_execute_confirmation_dialog_toggle_message,
                    false);
                result = confirmationDialog.open();
            }
            // CANCEL keeps the presentation, NO restores the original query text and hides, and
            // YES saves and hides. Any other result hides without saving or resetting.
            switch (result) {
                case IDialogConstants.CANCEL_ID:
                    return false;
                case IDialogConstants.NO_ID:
                    // Do not save, just switch to text
                    this.resetEditorChanges();
                    break;
                case IDialogConstants.YES_ID:
                    // Save
                    if (confirmationDialog != null && confirmationDialog.getToggleState()) {
                        VQBUIActivator.getDefault().getPreferences().setValue(VQBConstants.PREF_SAVE_QUERY_ALWAYS, true);
                    }
                    doSave(new NullProgressMonitor());
                    break;

            }
        }
        return true;
    }

    @Override
    public boolean canShowPresentation(SQLEditor editor, boolean onOpen) {
        // The builder needs a connection configuration; without one it shows an error and refuses
        // to switch.
        if (editor.getDataSourceContainer() == null) {
            DBWorkbench.getPlatformUI().showError(VQBMessages.query_builder_title, VQBMessages.query_builder_no_active_data_source);
            return false;
        }
        return true;
    }

    @Override
    public void dispose() {
        vqbEditor.dispose();
        sqlEditor.removeListener(sqlListener);
    }

    @Override
    public ISelectionProvider getSelectionProvider() {
        // A new provider is made on each call, and it reads the diagram viewer's selection only
        // when getSelection is invoked.
        return new CustomSelectionProvider() {
            @Override
            public ISelection getSelection() {
                return vqbEditor.getViewer().getSelection();
            }
        };
    }

    /**
     * Returns silently when there is no container or no live data source. Otherwise it makes sure
     * a session exists, then runs the parse on the UI thread through syncExec, where the editor
     * and diagram widgets are touched.
     */
    public void parseActiveQuery() {
        DBPDataSourceContainer ds = sqlEditor.getDataSourceContainer();
        if (ds == null || ds.getDataSource() == null) {
            return;
        }

        try {
            getSQLEditor().checkSessionAndConnect(status -> {
                UIUtils.syncExec(this::parseActiveQuery0);
            });
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(VQBMessages.query_builder_title, VQBMessages.query_builder_diagram_load_error, e);
        }
    }

    /**
     * If no statement surrounds the caret, builds an empty query bound to the current selection.
     * For example, with the caret at offset 120 and nothing selected, the query has offset 120 and
     * length 0, so a later save inserts the built SQL at 120. A script element that is not an
     * SQLQuery loads an empty query instead.
     */
    private void parseActiveQuery0() {
        SQLQuery sqlQuery = null;
        SQLScriptElement scriptElement = sqlEditor.extractActiveQuery();
        if (scriptElement == null) {
            ITextSelection selection = (ITextSelection) sqlEditor.getSelectionProvider().getSelection();
            sqlQuery = new SQLQuery(sqlEditor.getDataSource(), "");
            sqlQuery.setOffset(selection.getOffset());
            sqlQuery.setLength(selection.getLength());
        } else if (scriptElement instanceof SQLQuery) {
            sqlQuery = (SQLQuery) scriptElement;
        }
        if (sqlQuery != null) {
            vqbEditor.loadQuery(sqlQuery);
        } else {
            vqbEditor.loadEmptyQuery();
        }
        // The diagram is rebuilt after the query is loaded, whichever branch was taken.
        vqbEditor.loadDiagram(false);

        // Notify panel about elements change
        VQBEditorQueryPanel queryPanel = sqlEditor.getExtraPresentationPanel(VQBEditorQueryPanel.class);
        if (queryPanel != null) {
            queryPanel.refreshPanelElements();
        }
    }

    /**
     * Returns the open settings panel, asking the SQL editor to show it first when it is not
     * present.
     */
    public VQBEditorQueryPanel getQueryPanel() {
        VQBEditorQueryPanel panel = sqlEditor.getExtraPresentationPanel(VQBEditorQueryPanel.class);
        if (panel == null) {
            panel = (VQBEditorQueryPanel) sqlEditor.showPresentationPanel(VQBEditorQueryPanel.PANEL_ID);
        }
        return panel;
    }

    /**
     * Regenerates the statement, refreshes every tab and the preview, then asks the SQL editor to
     * re-evaluate its dirty state.
     */
    void refreshStatement() {
        VQBEditorQueryPanel queryPanel = getQueryPanel();
        if (queryPanel != null) {
            queryPanel.refreshFromStatement(true);
        }
        sqlEditor.updateDirtyFlag();
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        // Background autosave never pushes diagram changes into the text; only explicit saves and
        // the execute or explain hooks do.
        if (EditorUtils.isInAutoSaveJob()) {
            return;
        }
        // A failed update is reported by cancelling the caller's monitor.
        if (!updateQueryInEditor()) {
            monitor.setCanceled(true);
        }
    }

    /**
     * Returns true when nothing is dirty or the text was written. Returns false when there is no
     * query info or the document replace fails.
     */
    private boolean updateQueryInEditor() {
        if (!vqbEditor.isDirty()) {
            return true;
        }

        VQBQueryInfo queryInfo = vqbEditor.getQueryInfo();
        if (queryInfo == null) {
            return false;
        }

        // Update SQL
        SQLQuery query = queryInfo.getQuery();
        try {
            String queryText = query.getText();
            SQLDialect sqlDialect = sqlEditor.getSQLDialect();
            // For example, with ";" as the delimiter and "SELECT * FROM t" (15 chars) reported as
            // lacking one, the text becomes "SELECT * FROM t;\n" (17 chars).
            if (SQLUtils.needQueryDelimiter(sqlDialect, queryText)) {
                queryText += SQLUtils.getScriptLineDelimiter(sqlDialect);
            }
            // A newline is always appended, whether or not a delimiter was added.
            queryText += "\n";

            // The replace must use the old offset and length before the length is updated. For
            // example, an old length of 30 replaced by 17 characters leaves the length at 17, so
            // the next save replaces exactly this text.
            query.setText(queryText);
            // Without a document, only the query model is updated.
            if (sqlEditor.getDocument() != null) {
                sqlEditor.getDocument().replace(query.getOffset(), query.getLength(), queryText);
            }
            query.setLength(queryText.length());

            // Move selection to the query begin (just to refresh highlighting)
            sqlEditor.getSelectionProvider().setSelection(new TextSelection(query.getOffset(), 0));

            // Reset dirty flag
            vqbEditor.resetDirtyFlag();

            return true;
        } catch (BadLocationException e) {
            log.error("Error updating query in SQL editor", e);
            return false;
        }
    }

    /**
     * Only the query model's text is restored from its original text and the diagram part's dirty
     * flag is cleared; the SQL document is not modified.
     */
    public void resetEditorChanges() {
        VQBQueryInfo queryInfo = vqbEditor.getQueryInfo();
        if (queryInfo != null) {
            SQLQuery query = queryInfo.getQuery();
            query.setText(query.getOriginalText());
        }
        vqbEditor.resetDirtyFlag();
    }

    @Override
    public void doSaveAs() {
        // Can't save as
    }

    @Override
    public boolean isDirty() {
        return vqbEditor.isDirty();
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * Always true, so closing the editor goes through the save handling whenever isDirty reports
     * changes.
     */
    @Override
    public boolean isSaveOnCloseNeeded() {
        return true;
    }

    /**
     * Pushes diagram edits into the SQL text before execution or plan explain, so the statement
     * that runs matches the diagram, and re-parses after a data source change.
     */
    private class SQLListener extends SQLEditorListenerDefault {
        @Override
        public void beforeQueryExecute(boolean forceScript, boolean newTabs) {
            updateQueryInEditor();
        }

        @Override
        public void beforeQueryPlanExplain() {
            updateQueryInEditor();
        }

        @Override
        public void onDataSourceChanged(DBPPreferenceListener.PreferenceChangeEvent event) {
            // A re-parse happens only once the editor has a live data source again.
            if (sqlEditor.getDataSource() != null) {
                parseActiveQuery();
            }
        }
    }

    /**
     * Relies on the viewer having been created by createPartControl.
     */
    private void forceRefresh() {
        GraphicalViewer viewer = vqbEditor.getViewer();
        viewer.getControl().redraw();
    }

}
