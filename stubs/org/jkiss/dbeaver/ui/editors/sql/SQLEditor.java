// Stand-in for the host: the SQL script editor with switchable presentations, extra panels, listeners and query execution.
package org.jkiss.dbeaver.ui.editors.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISaveablePart;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceListener;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.model.sql.SQLScriptElement;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.ui.UIUtils;

public class SQLEditor extends SQLEditorBase {

    private static final Log log = Log.getLog(SQLEditor.class);

    private record PresentationDescriptor(String label, Supplier<? extends SQLEditorPresentation> factory) {
    }

    private static final Map<String, PresentationDescriptor> PRESENTATIONS = new LinkedHashMap<>();
    private static final Map<String, Supplier<? extends SQLEditorPresentationPanel>> PANELS = new LinkedHashMap<>();

    private DBPDataSourceContainer dataSourceContainer;
    private final List<SQLEditorListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, SQLEditorPresentation> presentations = new HashMap<>();
    private final Map<String, Composite> presentationPages = new HashMap<>();
    private final Map<String, SQLEditorPresentationPanel> panels = new LinkedHashMap<>();
    private final Map<SQLEditorPresentationPanel, Composite> panelPages = new HashMap<>();
    private final Map<ToolItem, String> presentationItems = new LinkedHashMap<>();

    private Composite editorControl;
    private Label titleLabel;
    private SashForm sashForm;
    private Composite editorArea;
    private Composite textPage;
    private Composite panelsArea;
    private final StackLayout editorStack = new StackLayout();
    private final StackLayout panelsStack = new StackLayout();
    private String activePresentationId;
    private SQLEditorPresentation activePresentation;
    private SQLEditorPresentationPanel shownPanel;
    private boolean panelVisible;

    public SQLEditor(DBPDataSourceContainer dataSourceContainer) {
        this.dataSourceContainer = dataSourceContainer;
    }

    /**
     * In this stub, presentations and panels come only from these static registration maps,
     * whereas DBeaver's SQL editor reads its presentations from its plugin extension registry.
     */
    public static void registerPresentation(String id, String label, Supplier<? extends SQLEditorPresentation> factory) {
        PRESENTATIONS.put(id, new PresentationDescriptor(label, factory));
    }

    public static void registerPresentationPanel(String id, Supplier<? extends SQLEditorPresentationPanel> factory) {
        PANELS.put(id, factory);
    }

    @Override
    public void createPartControl(Composite parent) {
        editorControl = UIUtils.createPlaceholder(parent, 2);
        if (parent.getLayout() instanceof GridLayout) {
            editorControl.setLayoutData(new GridData(GridData.FILL_BOTH));
        }
        ToolBar toolBar = new ToolBar(editorControl, SWT.FLAT | SWT.RIGHT);
        addPresentationItem(toolBar, null, "Text");
        PRESENTATIONS.forEach((id, descriptor) -> addPresentationItem(toolBar, id, descriptor.label()));
        new ToolItem(toolBar, SWT.SEPARATOR);
        addButton(toolBar, "Save", () -> doSave(new NullProgressMonitor()));
        addButton(toolBar, "Execute", () -> executeQuery(false));
        addButton(toolBar, "Explain", () -> executeQuery(true));
        titleLabel = new Label(editorControl, SWT.NONE);
        titleLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));

        sashForm = new SashForm(editorControl, SWT.VERTICAL);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        sashForm.setLayoutData(gd);
        editorArea = new Composite(sashForm, SWT.NONE);
        editorArea.setLayout(editorStack);
        textPage = createPage(editorArea);
        super.createPartControl(textPage);
        editorStack.topControl = textPage;
        panelsArea = new Composite(sashForm, SWT.NONE);
        panelsArea.setLayout(panelsStack);
        sashForm.setWeights(60, 40);
        sashForm.setMaximizedControl(editorArea);

        getDocument().addDocumentListener(new IDocumentListener() {
            @Override
            public void documentAboutToBeChanged(DocumentEvent event) {
            }

            @Override
            public void documentChanged(DocumentEvent event) {
                updateDirtyFlag();
            }
        });
        updateToolBar();
        updateDirtyFlag();
    }

    private void addPresentationItem(ToolBar toolBar, String id, String label) {
        ToolItem item = new ToolItem(toolBar, SWT.CHECK);
        item.setText(label);
        item.addListener(SWT.Selection, e -> switchPresentation(id));
        presentationItems.put(item, id);
    }

    private static void addButton(ToolBar toolBar, String label, Runnable action) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setText(label);
        item.addListener(SWT.Selection, e -> action.run());
    }

    private static Composite createPage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(new FillLayout());
        return page;
    }

    private void updateToolBar() {
        presentationItems.forEach((item, id) -> item.setSelection(Objects.equals(id, activePresentationId)));
    }

    private void showPage(Composite page) {
        editorStack.topControl = page;
        editorArea.layout(true, true);
    }

    public boolean switchPresentation(String id) {
        if (Objects.equals(id, activePresentationId)) {
            updateToolBar();
            return true;
        }
        if (activePresentation != null && !activePresentation.canHidePresentation(this)) {
            updateToolBar();
            return false;
        }
        activePresentation = null;
        activePresentationId = null;
        showPage(textPage);
        boolean switched = id == null;
        PresentationDescriptor descriptor = id == null ? null : PRESENTATIONS.get(id);
        if (descriptor != null) {
            SQLEditorPresentation presentation = presentations.computeIfAbsent(id, key -> descriptor.factory().get());
            Composite page = presentationPages.get(id);
            boolean onOpen = page == null;
            if (presentation.canShowPresentation(this, onOpen)) {
                activePresentation = presentation;
                activePresentationId = id;
                if (onOpen) {
                    page = createPage(editorArea);
                    presentationPages.put(id, page);
                    presentation.createPresentation(page, this);
                }
                showPage(page);
                presentation.showPresentation(this, onOpen);
                switched = true;
            }
        }
        updatePanels();
        updateToolBar();
        updateDirtyFlag();
        return switched;
    }

    public SQLEditorPresentation getActivePresentation() {
        return activePresentation;
    }

    public SQLEditorPresentationPanel showPresentationPanel(String panelId) {
        SQLEditorPresentationPanel panel = panels.get(panelId);
        if (panel == null) {
            Supplier<? extends SQLEditorPresentationPanel> factory = PANELS.get(panelId);
            if (factory == null || activePresentation == null) {
                return null;
            }
            panel = factory.get();
            Composite page = createPage(panelsArea);
            panels.put(panelId, panel);
            panelPages.put(panel, page);
            panel.createPanel(page, this, activePresentation);
        }
        showPanel(panel);
        return panel;
    }

    public boolean showPresentationPanel(SQLEditorPresentationPanel panel) {
        if (!panelPages.containsKey(panel)) {
            return false;
        }
        showPanel(panel);
        return true;
    }

    public <T extends SQLEditorPresentationPanel> T getExtraPresentationPanel(Class<T> type) {
        for (SQLEditorPresentationPanel panel : panels.values()) {
            if (type.isInstance(panel)) {
                return type.cast(panel);
            }
        }
        return null;
    }

    private void showPanel(SQLEditorPresentationPanel panel) {
        if (panel != shownPanel && panelVisible) {
            shownPanel.deactivatePanel();
            panelVisible = false;
        }
        shownPanel = panel;
        panelsStack.topControl = panelPages.get(panel);
        updatePanels();
    }

    private void updatePanels() {
        boolean visible = activePresentation != null && shownPanel != null;
        sashForm.setMaximizedControl(visible ? null : editorArea);
        if (visible) {
            panelsArea.layout(true, true);
        }
        if (visible != panelVisible) {
            panelVisible = visible;
            if (visible) {
                shownPanel.activatePanel();
            } else {
                shownPanel.deactivatePanel();
            }
        }
    }

    /**
     * In this stub, the text is split on semicolons and on blank lines, skipping quoted strings
     * and comments, and the first piece that holds the caret is returned with its offset and
     * length. DBeaver's editor parses the script with the data source's SQL dialect and its
     * configured statement delimiters instead.
     */
    public SQLScriptElement extractActiveQuery() {
        if (getDocument() == null) {
            return null;
        }
        String text = getDocument().get();
        int caret = getTextViewer() == null ? 0 : getTextViewer().getTextWidget().getCaretOffset();
        int length = text.length();
        int start = 0;
        for (int i = 0; i <= length; ) {
            int end = -1;
            int next = length + 1;
            if (i < length) {
                char c = text.charAt(i);
                if (c == '\'' || c == '"') {
                    int close = text.indexOf(c, i + 1);
                    i = close < 0 ? length : close + 1;
                    continue;
                } else if (text.startsWith("--", i)) {
                    int eol = text.indexOf('\n', i);
                    i = eol < 0 ? length : eol;
                    continue;
                } else if (text.startsWith("/*", i)) {
                    int close = text.indexOf("*/", i + 2);
                    i = close < 0 ? length : close + 2;
                    continue;
                } else if (c == ';') {
                    end = next = i + 1;
                } else if (c == '\n') {
                    int j = i + 1;
                    while (j < length && text.charAt(j) != '\n' && Character.isWhitespace(text.charAt(j))) {
                        j++;
                    }
                    if (j < length && text.charAt(j) == '\n') {
                        end = i;
                        next = j;
                    }
                }
            } else {
                end = length;
            }
            if (end < 0) {
                i++;
                continue;
            }
            SQLQuery query = makeQuery(text, start, end, caret);
            if (query != null) {
                return query;
            }
            start = i = next;
        }
        return null;
    }

    private SQLQuery makeQuery(String text, int start, int end, int caret) {
        while (true) {
            while (start < end && Character.isWhitespace(text.charAt(start))) {
                start++;
            }
            int commentEnd;
            if (start < end && text.startsWith("--", start)) {
                commentEnd = text.indexOf('\n', start);
            } else if (start < end && text.startsWith("/*", start)) {
                commentEnd = text.indexOf("*/", start + 2);
                commentEnd = commentEnd < 0 ? -1 : commentEnd + 2;
            } else {
                break;
            }
            start = commentEnd < 0 || commentEnd > end ? end : commentEnd;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        if (start >= end || caret < start || caret > end) {
            return null;
        }
        SQLQuery query = new SQLQuery(getDataSource(), text.substring(start, end));
        query.setOffset(start);
        query.setLength(end - start);
        return query;
    }

    /**
     * In this stub, the query runs directly on the JDBC connection in the calling thread and
     * prints a row count or plan to standard output. DBeaver's editor runs queries in a background
     * job and shows the results in its result panels.
     */
    private void executeQuery(boolean explain) {
        for (SQLEditorListener listener : listeners) {
            if (explain) {
                listener.beforeQueryPlanExplain();
            } else {
                listener.beforeQueryExecute(false, false);
            }
        }
        SQLScriptElement element = extractActiveQuery();
        if (!(element instanceof SQLQuery query) || !(getDataSource() instanceof JDBCDataSource dataSource)) {
            log.error("No query under the caret or no connection");
            return;
        }
        String sql = query.getText().trim();
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        try (Statement statement = dataSource.getConnection().createStatement()) {
            // In this stub, explain only puts EXPLAIN in front of the text, whereas DBeaver gets
            // the plan through the data source's own query plan support.
            if (statement.execute(explain ? "EXPLAIN " + sql : sql)) {
                StringBuilder plan = new StringBuilder();
                int rows = 0;
                try (ResultSet resultSet = statement.getResultSet()) {
                    for (; resultSet.next(); rows++) {
                        if (explain) {
                            plan.append(resultSet.getString(1)).append('\n');
                        }
                    }
                }
                System.out.println(explain ? "Execution plan:\n" + plan : rows + " row(s) fetched");
            } else {
                System.out.println(statement.getUpdateCount() + " row(s) updated");
            }
        } catch (SQLException e) {
            log.error("Query " + (explain ? "explain" : "execution") + " failed", e);
        }
    }

    public void addListener(SQLEditorListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SQLEditorListener listener) {
        listeners.remove(listener);
    }

    public void checkSessionAndConnect(Consumer<IStatus> callback) throws DBException {
        if (getDataSource() == null) {
            throw new DBException("No connection", null);
        }
        callback.accept(Status.OK_STATUS);
    }

    public DBPDataSourceContainer getDataSourceContainer() {
        return dataSourceContainer;
    }

    public void setDataSourceContainer(DBPDataSourceContainer dataSourceContainer) {
        this.dataSourceContainer = dataSourceContainer;
        for (SQLEditorListener listener : listeners) {
            listener.onDataSourceChanged(new DBPPreferenceListener.PreferenceChangeEvent());
        }
    }

    public DBPDataSource getDataSource() {
        return dataSourceContainer == null ? null : dataSourceContainer.getDataSource();
    }

    @Override
    public DBCExecutionContext getExecutionContext() {
        DBPDataSource dataSource = getDataSource();
        return dataSource == null ? null : DBUtils.getDefaultContext(dataSource, false);
    }

    public Composite getEditorControlWrapper() {
        return editorControl;
    }

    public SQLDialect getSQLDialect() {
        return SQLUtils.getDialectFromDataSource(getDataSource());
    }

    @Override
    public boolean isDirty() {
        return super.isDirty() || (activePresentation instanceof ISaveablePart saveable && saveable.isDirty());
    }

    public void updateDirtyFlag() {
        if (titleLabel != null && !titleLabel.isDisposed()) {
            titleLabel.setText((isDirty() ? "*" : "") + getEditorInput().getName());
            editorControl.layout();
        }
        firePropertyChange(PROP_DIRTY);
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        if (activePresentation instanceof ISaveablePart saveable) {
            saveable.doSave(monitor);
            if (monitor.isCanceled()) {
                updateDirtyFlag();
                return;
            }
        }
        super.doSave(monitor);
        updateDirtyFlag();
    }

    @Override
    public void dispose() {
        for (String id : presentationPages.keySet()) {
            presentations.get(id).dispose();
        }
        super.dispose();
    }
}
