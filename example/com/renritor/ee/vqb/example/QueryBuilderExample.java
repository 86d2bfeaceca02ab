/*
 * Starts the query builder the way its host would: an H2 in-memory database, the host stand-in's
 * data source over it, the plug-in's activator and default preferences, the builder presentation,
 * its panel and its commands registered, and a window with the SQL editor holding a script.
 */
package com.renritor.ee.vqb.example;

import com.renritor.ee.vqb.VQBConstants;
import com.renritor.ee.vqb.internal.ui.VQBUIActivator;
import com.renritor.ee.vqb.internal.ui.VQBUIPreferencesInitializer;
import com.renritor.ee.vqb.ui.editor.VQBEditorPresentation;
import com.renritor.ee.vqb.ui.editor.VQBPreferencePage;
import com.renritor.ee.vqb.ui.editor.panel.VQBEditorQueryPanel;
import com.renritor.ee.vqb.ui.handlers.ShowQueryBuilderPreviewHandler;
import com.renritor.ee.vqb.ui.handlers.ShowQueryBuilderTextModeHandler;
import com.renritor.ee.vqb.ui.handlers.VQBFocusHandler;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.services.IServiceLocator;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.ui.editors.StringEditorInput;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;

public class QueryBuilderExample {

    /**
     * Three statements on separate lines: a join with a WHERE filter, a plain select and an
     * update. Against the rows createDatabase inserts, the first keeps only order 1, whose total
     * 150 is over 100; order 2, with 80, is filtered out.
     */
    public static final String SCRIPT =
        "SELECT o.id, c.name FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100;\n" +
        "SELECT * FROM products;\n" +
        "UPDATE products SET price = 1;\n";

    /**
     * Command ids the host binds to VQBFocusHandler, with their tool bar labels.
     */
    public static final Map<String, String> FOCUS_COMMANDS = Map.of(
        "org.jkiss.dbeaver.erd.focus.diagram", "Diagram",
        "org.jkiss.dbeaver.erd.focus.palette", "Palette",
        "org.jkiss.dbeaver.erd.focus.outline", "Outline",
        "org.jkiss.dbeaver.erd.focus.parameter", "Properties",
        "com.renritor.vqb.focus.query", "Query",
        "com.renritor.vqb.focus.table", "Tables");

    /**
     * Used only by the event loop in main, to log exceptions that escape a listener.
     */
    private static final Log log = Log.getLog(QueryBuilderExample.class);

    /**
     * Shared by every executeCommand call; getCommand hands back a command for any id and creates
     * an undefined one on first request, so the ids used here need not be declared anywhere.
     */
    private static final CommandManager COMMANDS = new CommandManager();

    public static void main(String[] args) throws Exception {
        // The database is filled before any UI exists; the returned connection stays open for the
        // life of the window and is closed only after the event loop ends.
        Connection connection = createDatabase("jdbc:h2:mem:example");
        // Activator, default preferences and registrations come before openEditor, in the same
        // order as the platform loading the plug-in before an editor opens.
        startPlugin();
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Query builder example");
        shell.setLayout(new GridLayout(1, false));
        // Created before the editor so that, in the one-column grid layout, the command bar sits
        // above the editor's controls.
        ToolBar commandBar = new ToolBar(shell, SWT.FLAT | SWT.RIGHT);
        // The editor gets its data source from a JDBCDataSource wrapping the H2 connection opened
        // above.
        SQLEditor editor = openEditor(shell, new JDBCDataSource("Example H2", connection), SCRIPT);
        addCommand(commandBar, editor, VQBConstants.CMD_TOGGLE_PREVIEW, "SQL preview", new ShowQueryBuilderPreviewHandler());
        addCommand(commandBar, editor, VQBConstants.CMD_TOGGLE_SQL_MODE, "Text mode", new ShowQueryBuilderTextModeHandler());
        // Each focus command gets its own handler instance. Map.of gives no fixed iteration order,
        // so the order of these tool items can differ between runs.
        FOCUS_COMMANDS.forEach((id, label) -> addCommand(commandBar, editor, id, "Focus " + label, new VQBFocusHandler()));
        ToolItem preferences = new ToolItem(commandBar, SWT.PUSH);
        preferences.setText("Preferences");
        // Each click builds a fresh preference dialog; nothing is kept between openings.
        preferences.addListener(SWT.Selection, e -> openPreferences(shell));
        shell.setSize(1200, 800);
        shell.open();
        // As in the host's workbench, an exception thrown by a listener is logged and the window
        // goes on.
        while (!shell.isDisposed()) {
            try {
                // readAndDispatch returns false when no event is waiting, and only then does the
                // thread sleep until one arrives.
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            } catch (RuntimeException e) {
                log.error("Unhandled event loop exception", e);
            }
        }
        // Reached only once the shell is disposed; the connection is closed last, when no listener
        // can use it any more.
        display.dispose();
        connection.close();
    }

    /**
     * Tables customers, orders, products and order_items, with a few rows. Names are stored in
     * lower case, as the queries write them.
     */
    public static Connection createDatabase(String url) throws SQLException {
        Connection connection = DriverManager.getConnection(url + ";DATABASE_TO_LOWER=TRUE");
        try (Statement statement = connection.createStatement()) {
            // Tables are created in dependency order: orders references customers, and order_items
            // references both orders and products, so each referenced table must exist first.
            statement.execute("CREATE TABLE customers(id INT PRIMARY KEY, name VARCHAR(100))");
            statement.execute("CREATE TABLE orders(id INT PRIMARY KEY, customer_id INT REFERENCES customers(id), total DECIMAL(10, 2))");
            statement.execute("CREATE TABLE products(id INT PRIMARY KEY, name VARCHAR(100), price DECIMAL(10, 2))");
            statement.execute("CREATE TABLE order_items(order_id INT REFERENCES orders(id), product_id INT REFERENCES products(id), qty INT)");
        }
        // Rows go in the same order, so each foreign key value already has its referenced row.
        insert(connection, "INSERT INTO customers VALUES (?, ?)", 1, "Alice", 2, "Bob");
        insert(connection, "INSERT INTO orders VALUES (?, ?, ?)", 1, 1, 150, 2, 2, 80);
        insert(connection, "INSERT INTO products VALUES (?, ?, ?)", 1, "Pen", 2, 2, "Book", 20);
        insert(connection, "INSERT INTO order_items VALUES (?, ?, ?)", 1, 1, 3, 1, 2, 1, 2, 2, 4);
        return connection;
    }

    /**
     * Values are a flat run of rows that the statement's parameter count splits, with each full
     * row executed. For orders, 1, 1, 150, 2, 2, 80 with three parameters gives rows (1, 1, 150)
     * and (2, 2, 80); a trailing group shorter than a row is bound but never executed.
     */
    private static void insert(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            int columns = statement.getParameterMetaData().getParameterCount();
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i % columns + 1, values[i]);
                if ((i + 1) % columns == 0) {
                    statement.executeUpdate();
                }
            }
        }
    }

    /**
     * What the platform does when it loads the plug-in: the activator, the default preferences and
     * the presentation and panel the plug-in contributes to the SQL editor.
     */
    public static void startPlugin() {
        // Constructing the activator is enough to make it the instance VQBUIActivator.getDefault
        // returns.
        new VQBUIActivator();
        new VQBUIPreferencesInitializer().initializeDefaultPreferences();
        SQLEditor.registerPresentation(VQBConstants.PRESENTATION_ID, "Builder", VQBEditorPresentation::new);
        SQLEditor.registerPresentationPanel(VQBConstants.QUERY_PANEL_ID, VQBEditorQueryPanel::new);
    }

    public static SQLEditor openEditor(Shell shell, DBPDataSourceContainer dataSource, String script) throws PartInitException {
        SQLEditor editor = new SQLEditor(dataSource);
        // init must run before createPartControl, as in the workbench part life cycle; the site is
        // made over the shell.
        editor.init(editor.createSite(shell), new StringEditorInput("Script", script, false, "UTF-8"));
        editor.createPartControl(shell);
        return editor;
    }

    private static void addCommand(ToolBar toolBar, SQLEditor editor, String commandId, String label, AbstractHandler handler) {
        // Handlers that implement IElementUpdater report a checked state, so they get a check
        // item; the rest get a push item.
        ToolItem item = new ToolItem(toolBar, handler instanceof IElementUpdater ? SWT.CHECK : SWT.PUSH);
        item.setText(label);
        item.addListener(SWT.Selection, e -> {
            executeCommand(editor, commandId, handler);
            // After each run the handler is asked to update the item through a ToolItemElement,
            // which is how a toggle's check mark follows the new state.
            if (handler instanceof IElementUpdater updater) {
                updater.updateElement(new ToolItemElement(item, editor), Map.of());
            }
        });
    }

    /**
     * Runs the handler with the evaluation context the host gives it: the active editor and the
     * control that has focus.
     */
    public static Object executeCommand(SQLEditor editor, String commandId, AbstractHandler handler) {
        // The editor is the context's default variable as well as its activeEditor.
        EvaluationContext context = new EvaluationContext(null, editor);
        context.addVariable("activeEditor", editor);
        // Read at click time, so this is the control that holds focus when the tool item is
        // pressed; when none has focus the variable is left out rather than set to null.
        Control focusControl = Display.getCurrent().getFocusControl();
        if (focusControl != null) {
            context.addVariable("activeFocusControl", focusControl);
        }
        try {
            return handler.execute(new ExecutionEvent(COMMANDS.getCommand(commandId), Map.of(), null, context));
        } catch (Exception e) {
            // Wrapped as a runtime exception, so a failing handler ends up in the event loop's
            // catch and is logged instead of closing the window.
            throw new IllegalStateException(e);
        }
    }

    public static void openPreferences(Shell shell) {
        PreferenceManager manager = new PreferenceManager();
        // The page is named by class, so JFace creates it only when the dialog shows the node.
        manager.addToRoot(new PreferenceNode(VQBPreferencePage.PAGE_ID, "Query Builder", null, VQBPreferencePage.class.getName()));
        new PreferenceDialog(shell, manager).open();
    }

    /**
     * A tool item as the host's menu service shows a command: its checked state is set by the
     * handler, which finds the active editor through the workbench window.
     */
    public static class ToolItemElement extends UIElement {
        private final ToolItem item;

        public ToolItemElement(ToolItem item, SQLEditor editor) {
            super(windowLocator(editor));
            this.item = item;
        }

        /**
         * Builds the path a handler walks: the service locator's getService returns the window for
         * any requested service, the window's getActivePage returns the page, and the page's
         * getActiveEditor returns the editor.
         */
        private static IServiceLocator windowLocator(SQLEditor editor) {
            IWorkbenchPage page = proxy(IWorkbenchPage.class, "getActiveEditor", editor);
            IWorkbenchWindow window = proxy(IWorkbenchWindow.class, "getActivePage", page);
            return proxy(IServiceLocator.class, "getService", window);
        }

        /**
         * Each proxy answers only the named method, with the given result whatever the arguments;
         * every other method returns null.
         */
        private static <T> T proxy(Class<T> type, String method, Object result) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> m.getName().equals(method) ? result : null));
        }

        @Override
        public void setChecked(boolean checked) {
            // For a check item, the selection is its check mark.
            item.setSelection(checked);
        }

        @Override
        public void setText(String text) {
            item.setText(text);
        }

        @Override
        public void setTooltip(String text) {
            item.setToolTipText(text);
        }

        /**
         * Icons are ignored; the tool items show text only.
         */
        @Override
        public void setIcon(ImageDescriptor descriptor) {
        }

        @Override
        public void setDisabledIcon(ImageDescriptor descriptor) {
        }

        @Override
        public void setHoverIcon(ImageDescriptor descriptor) {
        }
    }
}
