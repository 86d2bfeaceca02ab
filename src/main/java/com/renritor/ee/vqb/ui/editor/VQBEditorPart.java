/*
 * Hosts the query builder diagram inside a SQL editor presentation and keeps the diagram and the
 * SELECT query in step both ways. loadQuery parses an SQLQuery, accepts only a SELECT (blank text
 * becomes an empty SELECT), stores it in queryInfo and requests a diagram refresh. loadDiagram
 * then builds a fresh diagram from queryInfo in a background load service through VQBQueryParser.
 * In the other direction, diagram commands other than node moves and bendpoint edits schedule the
 * single QueryGeneratorJob. That job hands the diagram to the parser, then on the UI thread marks
 * the editor dirty, resyncs column checkboxes and join types, and asks the presentation to refresh
 * the statement text.
 */
package com.renritor.ee.vqb.ui.editor;

import com.renritor.ee.vqb.VQBUtils;
import com.renritor.ee.vqb.internal.ui.VQBMessages;
import com.renritor.ee.vqb.ui.builder.VQBQueryInfo;
import com.renritor.ee.vqb.ui.builder.VQBQueryParser;
import com.renritor.ee.vqb.ui.handlers.VQBNavigationHandler;
import com.renritor.ee.vqb.ui.part.QueryColumnPart;
import com.renritor.ee.vqb.ui.part.QueryJoinPart;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.erd.model.ERDContentProvider;
import org.jkiss.dbeaver.erd.ui.command.BendpointCommand;
import org.jkiss.dbeaver.erd.ui.command.NodeMoveCommand;
import org.jkiss.dbeaver.erd.ui.editor.ERDEditorPart;
import org.jkiss.dbeaver.erd.ui.model.ERDDecorator;
import org.jkiss.dbeaver.erd.ui.model.EntityDiagram;
import org.jkiss.dbeaver.erd.ui.part.EntityPart;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.load.DatabaseLoadService;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.LoadingJob;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.editors.EditorUtils;
import org.jkiss.dbeaver.ui.editors.TextEditorUtils;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.CommonUtils;

/**
 * VQB editor part.
 * Extends ERD editor
 */
public class VQBEditorPart extends ERDEditorPart {

    private static final Log log = Log.getLog(VQBEditorPart.class);

    @NotNull
    private final VQBEditorPresentation presentation;
    /**
     * Null until the first loadQuery; both the diagram loader and the generator job read it.
     */
    @Nullable
    private VQBQueryInfo queryInfo;
    @NotNull
    private final QueryGeneratorJob generatorJob = new QueryGeneratorJob();

    /**
     * The presentation must be non-null because getDataSource dereferences it without a check.
     */
    VQBEditorPart(VQBEditorPresentation presentation) {
        this.presentation = presentation;
    }

    public VQBEditorPresentation getPresentation() {
        return presentation;
    }

    @Nullable
    public DBPDataSource getDataSource() {
        return presentation.getSQLEditor().getDataSource();
    }

    public boolean isReadOnly() {
        return false;
    }

    @Override
    protected boolean hasProgressControl() {
        return false;
    }

    @Override
    public void createPartControl(Composite parent) {
        // The outer holder is a one-column grid: the diagram fills the first row and the toolbar
        // sits in the second.
        Composite vqbHolder = UIUtils.createPlaceholder(parent, 1);
        // GridData only applies under a GridLayout parent, so other layouts get no layout data.
        if (parent.getLayout() instanceof GridLayout) {
            vqbHolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        }
        Composite erdHolder = UIUtils.createPlaceholder(vqbHolder, 1);
        erdHolder.setLayout(new FillLayout());
        erdHolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        super.createPartControl(erdHolder);
        // Runs after the super call, which sets up the viewer whose key handler is replaced here.
        getViewer().setKeyHandler(new VQBNavigationHandler(getViewer()));

        {
            ToolBarManager tb = new ToolBarManager();
            fillDefaultEditorContributions(tb);
            ToolBar toolBar = tb.createControl(vqbHolder);
            // Right-aligns the toolbar under the diagram rather than stretching it.
            toolBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        }

        getCommandStack().addCommandStackEventListener(commandStackEvent -> {
            // Only post-events count, so the diagram already reflects the change, including undo
            // and redo.
            switch (commandStackEvent.getDetail()) {
                case CommandStack.POST_UNDO:
                case CommandStack.POST_REDO:
                case CommandStack.POST_EXECUTE:
                    Command command = commandStackEvent.getCommand();
                    // Moving nodes or bendpoints changes only the layout, not the query, so it
                    // does not regenerate SQL.
                    if (!(command instanceof NodeMoveCommand) && !(command instanceof BendpointCommand)) {
                        processQueryChangeCommand(command);
                    }
                    break;
            }
        });

        TextEditorUtils.enableHostEditorKeyBindingsSupport(getSite(), getGraphicalControl());
        EditorUtils.trackControlContext(getSite(), getGraphicalControl(), "org.jkiss.dbeaver.ui.editors.sql.script.focused");
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        log.error("Save not supported in VQB");
    }

    private void processQueryChangeCommand(Command command) {
        scheduleQueryGenerator();
    }

    public void scheduleQueryGenerator() {
        // Waits 100 ms before running, so the job starts after the command that triggered it has
        // completed.
        generatorJob.schedule(100);
    }

    @Override
    protected void registerDropTargetListeners(GraphicalViewer viewer) {
        super.registerDropTargetListeners(viewer);
    }


    @Override
    protected ERDContentProvider createContentProvider() {
        return new VQBContentProvider(this);
    }

    @Override
    protected ERDDecorator createDecorator() {
        return new VQBEditorDecorator(this);
    }

    @Override
    protected void loadDiagram(boolean refreshMetadata) {
        // The hint is shown but loading still goes ahead; loadDiagramFromQuery returns early when
        // there is no query.
        if (queryInfo == null || queryInfo.getQuery() == null || CommonUtils.isEmpty(queryInfo.getQuery().getText())) {
            setErrorMessage("No Active Query.\nDrag-and-drop tables from the database navigator or use the palette.\nDrag-n-drop columns to join tables.");
        }
        loadDiagramFromQuery();
    }

    public void loadQuery(SQLQuery query) {
        // Needs equality plus the same offset and length, so identical text at another position in
        // the script still reloads.
        if (queryInfo != null && queryInfo.getQuery() != null && queryInfo.getQuery().equals(query)
            && queryInfo.getQuery().getOffset() == query.getOffset() && queryInfo.getQuery().getLength() == query.getLength()) {
            // The same query. Do nothing.
            return;
        }
        if (isDirty()) {
            // A declined confirmation keeps the current queryInfo and the unsaved diagram.
            if (!UIUtils.confirmAction(getSite().getShell(), "Query Builder", VQBMessages.editor_part_query_confirm_action_question_unsaved_changes)) {
                return;
            }
        }
        Statement statement = null;

        // Blank or whitespace-only text skips parsing and leaves the statement null, which turns
        // into an empty SELECT below.
        if (!CommonUtils.isEmptyTrimmed(query.getText())) {
            statement = query.getStatement();
            if (statement == null) {
                Throwable error = query.getParseError();
                // A failed parse shows the root cause but does not return, so the builder falls
                // back to an empty SELECT.
                if (error != null) {
                    error = GeneralUtils.getRootCause(error);
                    DBWorkbench.getPlatformUI().showError("Query parse failed", "Could not parse SQL query:\n" + query.getText(), error);
                }
            } else if (!(statement instanceof Select)) {
                setErrorMessage("Only SELECT queries are supported");
                // A non-SELECT statement stops here and the previous queryInfo stays in place.
                return;
            } else {
                setErrorMessage(null);
            }
        }

        // By this point the statement is either a parsed Select or null, so after this branch the
        // cast below always holds.
        if (statement != null && statement instanceof Select) {
            normalizeStatement((Select) statement);
        } else {
            statement = VQBUtils.createEmptySelectStatement();
        }

        // The new info is bound to the host SQL editor's current execution context.
        queryInfo = new VQBQueryInfo(presentation.getSQLEditor().getExecutionContext(), query, (Select) statement);

        refreshDiagram(true, true);
    }

    /**
     * Loads a blank query, which the builder shows as an empty diagram.
     */
    public void loadEmptyQuery() {
        // Empty text takes the blank path in loadQuery, which yields an empty SELECT.
        loadQuery(new SQLQuery(getDataSource(), ""));
    }

    private void normalizeStatement(Select select) {
    }

    private void loadDiagramFromQuery() {
        // The diagram part does not exist until the first refresh creates it, so there is nothing
        // to load into yet. Before a query is loaded there is nothing to parse.
        if (getDiagramPart() == null || queryInfo == null || queryInfo.getQuery() == null) {
            // Not refreshed yet
            return;
        }
        // Clears the visible diagram at once so stale entities are not shown while the background
        // parse runs.
        getDiagramPart().getDiagram().clear();
        getDiagramPart().rearrangeDiagram();

        DatabaseLoadService<EntityDiagram> loadService = new DatabaseLoadService<EntityDiagram>("Parse query", queryInfo.getQuery().getDataSource()) {
            @Override
            public EntityDiagram evaluate(DBRProgressMonitor monitor) {
                // The diagram is built off the UI thread with the part's own content provider and
                // decorator, then filled by the parser.
                EntityDiagram entityDiagram = new EntityDiagram(null, "Query Builder", getContentProvider(), getDecorator());
                entityDiagram.setLayoutManualAllowed(true);

                VQBQueryParser parser = new VQBQueryParser(queryInfo);

                parser.loadDiagramFromQuery(monitor, entityDiagram);

                return entityDiagram;
            }
        };
        diagramLoadingJob = LoadingJob.createService(
            loadService,
            new DiagramLoaderVisualizer(loadService, (Composite) getGraphicalControl()) {
                @Override
                protected void finishLoading() {
                    presentation.refreshStatement();
                    resetDirtyFlag();
                }
            }
        );
        diagramLoadingJob.schedule();
    }

    public VQBQueryInfo getQueryInfo() {
        return queryInfo;
    }

    void resetDirtyFlag() {
        setDirty(false);
    }

    private class QueryGeneratorJob extends AbstractJob {
        QueryGeneratorJob() {
            super("Generate SQL query from diagram");
            // setUser(false) keeps it a background job with no progress dialog.
            setUser(false);
        }

        @Override
        protected IStatus run(DBRProgressMonitor monitor) {
            // Without a connection the diagram is not read and the editor is not marked dirty.
            if (getDataSource() == null) {
                return GeneralUtils.makeErrorStatus("Can't generate query - not connected to a database");
            }

            VQBQueryParser parser = new VQBQueryParser(getQueryInfo());
            // Runs on the job thread; all widget and part updates below go through asyncExec onto
            // the UI thread.
            parser.updateDiagramFromQuery(monitor, getDiagram());

            UIUtils.asyncExec(() -> {
                markEditorDirty();

                refreshDiagramState();

                presentation.refreshStatement();
            });
            return Status.OK_STATUS;
        }
    }

    public void markEditorDirty()
    {
        setDirty(true);
    }

    /**
     * Each join is visited once, from its source entity, because only source connections are
     * walked.
     */
    private void refreshDiagramState()
    {
        for (EntityPart part : getDiagramPart().getEntityParts()) {
            // Update column selection
            for (Object ec : part.getChildren()) {
                if (ec instanceof QueryColumnPart) {
                    ((QueryColumnPart) ec).updateCheckState();
                }
            }
            // Update join types
            for (Object ec : part.getSourceConnections()) {
                if (ec instanceof QueryJoinPart) {
                    ((QueryJoinPart) ec).updateJoinType();
                }
            }
        }

    }
}
