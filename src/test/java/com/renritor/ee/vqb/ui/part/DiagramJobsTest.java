/*
 * Drives the query builder diagram through GEF commands, key events, context menus and requests.
 * Tables are added, removed and joined, columns are checked, and join types are changed. Each
 * change goes through the builder's command stack and is followed by waitForJobs, so tests can
 * check the regenerated query and undo or redo steps. Other tests check the accessible names,
 * tooltips and the column-hiding action of the edit parts.
 */
package com.renritor.ee.vqb.ui.part;

import com.renritor.ee.vqb.VQBConstants;
import com.renritor.ee.vqb.VQBTestSupport;
import com.renritor.ee.vqb.example.QueryBuilderExample;
import com.renritor.ee.vqb.internal.ui.VQBUIActivator;
import com.renritor.ee.vqb.ui.action.HideUnusedColumnsAction;
import com.renritor.ee.vqb.ui.editor.panel.VQBEditorQueryPanel;
import com.renritor.ee.vqb.ui.model.VQBJoinType;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.jsqlparser.statement.select.Join;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCTable;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiagramJobsTest extends VQBTestSupport {

    private EditPart part(Object model) {
        // The viewer's registry maps each model object, such as an entity, attribute or
        // association, to its edit part.
        return (EditPart) builder().getViewer().getEditPartRegistry().get(model);
    }

    private static JDBCTable table(JDBCDataSource dataSource, String name) {
        // Looks the table up by name in the data source's default schema.
        return (JDBCTable) dataSource.getDefaultSchema().getChild(new VoidProgressMonitor(), name);
    }

    private void addTable(JDBCTable table) {
        QueryBuilderDiagramPart diagramPart = (QueryBuilderDiagramPart) builder().getDiagramPart();
        // Goes through the command stack at a fixed drop point, so the addition can be undone and
        // redone.
        builder().getCommandStack().execute(diagramPart.createEntityAddCommand(List.of(new ERDEntity(table)), new Point(400, 50)));
        waitForJobs();
    }

    private void pressKey(EditPart selected, int keyCode, char character) {
        // Selection and focus are set first, so the key event acts on that part.
        builder().getViewer().select(selected);
        builder().getViewer().setFocus(selected);
        Event event = new Event();
        event.keyCode = keyCode;
        event.character = character;
        builder().getViewer().getControl().notifyListeners(SWT.KeyDown, event);
        waitForJobs();
    }

    private void undo() {
        builder().getCommandStack().undo();
        waitForJobs();
    }

    private ERDAssociation join() {
        // The first reference of orders is the association for its join with customers in the
        // default script.
        return entity("orders").getReferences().get(0);
    }

    private static String accessibleName(EditPart part) {
        AccessibleEvent event = new AccessibleEvent(part);
        ((AccessibleEditPart) part.getAdapter(AccessibleEditPart.class)).getName(event);
        return event.result;
    }

    @Test
    void paletteAddsChosenTableToEmptyQuery() {
        // Putting the caret at the end of the document makes the builder open on an empty query
        // with no tables.
        editor.getTextViewer().getTextWidget().setSelection(editor.getDocument().getLength());
        assertTrue(editor.switchPresentation(VQBConstants.PRESENTATION_ID));
        waitForJobs();
        assertTrue(builder().getDiagram().getEntities().isEmpty());
        // Preselects the answer of the table chooser dialog; the click then places the table on
        // the canvas.
        dialogChoice = "public.products";
        pressToolItem(builder().getGraphicalControl().getParent(), "Add Table");
        click(200, 100);
        assertQuery("SELECT * FROM public.products p");
        // The first table added becomes the primary FROM table, with alias p and a qualified name.
        assertTrue(entity("products").isPrimary());
    }

    @Test
    void addedTablesJoinOnForeignKeysOrPlainly() {
        openBuilder("SELECT * FROM products");
        addTable(table(dataSource, "order_items"));
        addTable(table(dataSource, "customers"));
        // order_items is joined on its foreign key to products, while customers has no condition
        // to join on and gets a plain JOIN.
        String query = "SELECT * FROM products p JOIN public.order_items oi ON p.id = oi.product_id JOIN public.customers c";
        assertQuery(query);
        undo();
        assertQuery("SELECT * FROM products p JOIN public.order_items oi ON p.id = oi.product_id");
        builder().getCommandStack().redo();
        waitForJobs();
        assertQuery(query);
    }

    @Test
    void addedTableMovesEachJoinAfterTheTablesItsConditionUses() {
        // The customers and products joins use alias o before orders is joined.
        editor.getDocument().set("SELECT * FROM order_items oi JOIN customers c ON c.id = o.customer_id"
            + " JOIN products p ON p.id = o.id JOIN orders o ON oi.order_id = o.id;");
        openBuilder("SELECT");
        addTable(table(dataSource, "products"));
        // Adding products reorders the joins so orders comes right after order_items; the new
        // table gets alias p1 because p is taken.
        assertQuery("SELECT * FROM order_items oi JOIN orders o ON oi.order_id = o.id JOIN public.products p1 ON oi.product_id = p1.id"
            + " JOIN customers c ON c.id = o.customer_id JOIN products p ON p.id = o.id");
    }

    @Test
    void addRefusesOtherConnectionAndDuplicateTable() throws Exception {
        // Turns automatic aliases off for this test and turns them back on in the finally block.
        VQBUIActivator.getDefault().getPreferences().setValue(VQBConstants.PREF_ADD_ALIAS_ALWAYS, false);
        // A separate in-memory H2 database stands for a different connection.
        try (Connection other = QueryBuilderExample.createDatabase("jdbc:h2:mem:other")) {
            openBuilder("SELECT * FROM products");
            addTable(table(new JDBCDataSource("Other H2", other), "customers"));
            assertTrue(dialogMessages.get(0).startsWith("Wrong connection"));
            addTable(table(dataSource, "products"));
            assertTrue(dialogMessages.get(1).startsWith("Duplicate table"));
            // Both additions are refused with a message, so the diagram keeps its single table.
            assertEquals(1, builder().getDiagram().getEntities().size());
            assertQuery("SELECT * FROM products");
        } finally {
            VQBUIActivator.getDefault().getPreferences().setValue(VQBConstants.PREF_ADD_ALIAS_ALWAYS, true);
        }
    }

    @Test
    void deleteKeyRemovesTableAndItsReferences() {
        openBuilder("SELECT o.id");
        // Delete is sent as SWT.DEL with character 127.
        pressKey(part(entity("orders")), SWT.DEL, (char) 127);
        // Removing orders drops its join and columns, and customers becomes the primary FROM
        // table.
        assertQuery("SELECT c.name FROM customers c");
        assertEquals(1, builder().getDiagram().getEntities().size());
        assertTrue(entity("customers").isPrimary());
        undo();
        assertEquals(2, builder().getDiagram().getEntities().size());
    }

    @Test
    void movingBoxChangesNoQuery() {
        openBuilder("SELECT o.id");
        ChangeBoundsRequest request = new ChangeBoundsRequest(RequestConstants.REQ_MOVE);
        request.setEditParts(part(entity("orders")));
        request.setMoveDelta(new Point(50, 20));
        // A move request creates an undoable command that changes only the layout.
        builder().getCommandStack().execute(part(entity("orders")).getCommand(request));
        waitForJobs();
        assertTrue(builder().getCommandStack().canUndo());
        // The move leaves the builder clean because the query is unchanged.
        assertFalse(builder().isDirty());
    }

    @Test
    void checkBoxesAndSpaceKeyEditSelectList() {
        openBuilder("SELECT o.id");
        clickCheckBox("orders", "total");
        // A newly checked column is appended to the end of the select list.
        assertQuery("SELECT o.id, c.name, o.total FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100");
        clickCheckBox("orders", "id");
        clickCheckBox("customers", "name");
        pressKey(part(attribute("orders", "total")), 0, ' ');
        assertFalse(attribute("orders", "total").isChecked());
        // Trace: unchecking id and name leaves o.total; Space on total unchecks it too, and an
        // empty list becomes SELECT *.
        assertQuery("SELECT * FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100");
        undo();
        assertQuery("SELECT o.total FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100");

        // Leaves the builder, discarding its changes, so the next query can be set in the
        // document.
        dialogAnswer = "No";
        editor.switchPresentation(null);
        editor.getDocument().set("SELECT c.*, o.id FROM orders o JOIN customers c ON o.customer_id = c.id GROUP BY o.id;");
        openBuilder("SELECT");
        clickCheckBox("customers", "name");
        // The test expects unchecking one column of customers to remove c.* from the list.
        assertQuery("SELECT o.id FROM orders o JOIN customers c ON o.customer_id = c.id GROUP BY o.id");
    }

    @Test
    void draggingColumnOntoColumnJoinsTables() {
        editor.getDocument().set("SELECT * FROM orders o, customers c;");
        openBuilder("SELECT");
        // An ADD request for orders.customer_id dropped onto customers.id turns the comma join
        // into INNER JOIN with that condition.
        ChangeBoundsRequest request = new ChangeBoundsRequest(RequestConstants.REQ_ADD);
        request.setEditParts(part(attribute("orders", "customer_id")));
        builder().getCommandStack().execute(part(attribute("customers", "id")).getCommand(request));
        waitForJobs();
        assertQuery("SELECT * FROM orders o INNER JOIN customers c ON o.customer_id = c.id");
        request.setEditParts(part(attribute("orders", "total")));
        builder().getCommandStack().execute(part(attribute("customers", "name")).getCommand(request));
        waitForJobs();
        // A second drop on the same pair of tables adds its equality to the ON clause with AND.
        assertQuery("SELECT * FROM orders o INNER JOIN customers c ON o.customer_id = c.id AND o.total = c.name");
        // Dropping a column onto another column of the same table gives no command.
        assertNull(part(attribute("orders", "id")).getCommand(request));
        request.setEditParts(part(attribute("orders", "customer_id")));
        builder().getCommandStack().execute(part(attribute("customers", "id")).getCommand(request));
        waitForJobs();
        undo();
        assertQuery("SELECT * FROM orders o INNER JOIN customers c ON o.customer_id = c.id AND o.total = c.name");
        undo();
        assertQuery("SELECT * FROM orders o INNER JOIN customers c ON o.customer_id = c.id");
        undo();
        assertQuery("SELECT * FROM orders o INNER JOIN customers c");
        // Undoing the first drop leaves the INNER JOIN without a condition and removes every
        // association.
        assertTrue(entity("orders").getReferences().isEmpty() && entity("customers").getAssociations().isEmpty());
    }

    @Test
    void draggingOntoTableJoinedWithoutConditionGivesItTheCondition() {
        openBuilder("SELECT o.id");
        // products has no condition linking it to orders or customers, so it is joined without
        // one.
        addTable(table(dataSource, "products"));
        ChangeBoundsRequest request = new ChangeBoundsRequest(RequestConstants.REQ_ADD);
        request.setEditParts(part(attribute("orders", "id")));
        builder().getCommandStack().execute(part(attribute("products", "id")).getCommand(request));
        waitForJobs();
        // The drop gives that join the condition o.id = p.id and writes it as INNER JOIN.
        assertQuery("SELECT o.id, c.name FROM orders o JOIN customers c ON o.customer_id = c.id " +
            "INNER JOIN public.products p ON o.id = p.id WHERE o.total > 100");
        request.setEditParts(part(attribute("customers", "id")));
        builder().getCommandStack().execute(part(attribute("products", "price")).getCommand(request));
        waitForJobs();
        undo();
        assertQuery("SELECT o.id, c.name FROM orders o JOIN customers c ON o.customer_id = c.id " +
            "INNER JOIN public.products p ON o.id = p.id WHERE o.total > 100");
    }

    @Test
    void contextMenuChangesJoinType() {
        openBuilder("SELECT o.id");
        QueryJoinPart joinPart = (QueryJoinPart) part(join());
        // Trace from INNER: menu item 0 (customers) gives LEFT, item 1 (orders) gives FULL OUTER,
        // item 0 gives RIGHT, and item 1 gives INNER again.
        String[] joinTypes = {"LEFT", "FULL OUTER", "RIGHT", "INNER"};
        for (int step = 0; step < joinTypes.length; step++) {
            int item = step % 2;
            MenuManager menu = new MenuManager();
            joinPart.menuAboutToShow(menu);
            IContributionItem[] items = menu.getItems();
            assertEquals("Select all rows from " + (item == 0 ? "public.customers" : "public.orders"),
                ((ActionContributionItem) items[item]).getAction().getText());
            ((ActionContributionItem) items[item]).getAction().run();
            waitForJobs();
            assertQuery("SELECT o.id, c.name FROM orders o " + joinTypes[step] + " JOIN customers c ON o.customer_id = c.id WHERE o.total > 100");
            Label icon = (Label) joinPart.getFigure().getChildren().get(0);
            // The join figure's icon follows the type; for example FULL OUTER maps to the enum
            // constant FULL_OUTER.
            assertSame(DBeaverIcons.getImage(VQBJoinType.valueOf(joinTypes[step].replace(' ', '_')).getIcon()), icon.getIcon());
        }
    }

    @Test
    void deletingJoinLineClearsItsCondition() {
        openBuilder("SELECT o.id");
        GraphicalEditPart joinPart = (GraphicalEditPart) part(join());
        pressKey(joinPart, SWT.DEL, (char) 127);
        // Deleting the join line removes only its ON condition and hides the line.
        assertQuery("SELECT o.id, c.name FROM orders o JOIN customers c WHERE o.total > 100");
        assertFalse(joinPart.getFigure().isVisible());
        undo();
        assertQuery("SELECT o.id, c.name FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100");
        assertTrue(joinPart.getFigure().isVisible());

        dialogAnswer = "No";
        editor.switchPresentation(null);
        editor.getDocument().set("SELECT * FROM orders o CROSS JOIN customers c;");
        openBuilder("SELECT");
        pressKey(part(join()), SWT.DEL, (char) 127);
        undo();
        clickCheckBox("orders", "id");
        // After deleting and undoing a CROSS JOIN line, the join keeps its CROSS type.
        assertQuery("SELECT o.id FROM orders o CROSS JOIN customers c");
    }

    @Test
    void doubleClickOpensPanelOnElement() {
        openBuilder("SELECT o.id");
        // REQ_OPEN is the double-click request; it opens the columns tab with that column's
        // element selected.
        part(attribute("customers", "name")).performRequest(new Request(RequestConstants.REQ_OPEN));
        VQBEditorQueryPanel panel = panel();
        assertEquals(List.of(attribute("customers", "name").getUserData()), selection(panel));
        assertEquals("VQBPanelQuerySelectItems", panel.getFolderList().getActiveFolder().getClass().getSimpleName());
        part(join()).performRequest(new Request(RequestConstants.REQ_OPEN));
        assertTrue(selection(panel).contains(join().getUserData()));
        assertEquals("VQBPanelQueryJoins", panel.getFolderList().getActiveFolder().getClass().getSimpleName());
        // A join line's user data is the parsed JSqlParser Join, which the joins tab selects.
        assertTrue(join().getUserData() instanceof Join);
    }

    private static List<Object> selection(VQBEditorQueryPanel panel) {
        // Gathers the data of the selected items in every tree of the folder list.
        return findControls(panel.getFolderList(), c -> c instanceof Tree).stream()
            .flatMap(tree -> Stream.of(((Tree) tree).getSelection())).map(TreeItem::getData).collect(Collectors.toList());
    }

    @Test
    void partsReportAccessibleNamesAndJoinTooltip() {
        openBuilder("SELECT o.id");
        // Counts follow the default script: orders has three columns and is the target of the one
        // join.
        assertEquals("Table orders with 3 columns, 0 outgoing and 1 incoming joins", accessibleName(part(entity("orders"))));
        assertEquals("INNER join between customers and orders, source columns: Column id, target columns: Column customer_id",
            accessibleName(part(join())));
        // A column that is present in the query says so in its accessible name.
        assertEquals("Column customers.name (CHARACTER VARYING) attribute is present in the query", accessibleName(part(attribute("customers", "name"))));
        assertEquals("Column customers.id (INTEGER)", accessibleName(part(attribute("customers", "id"))));
        IFigure tooltip = ((GraphicalEditPart) part(join())).getFigure().getToolTip();
        // The join line's tooltip is a Label holding the join clause.
        assertEquals("JOIN customers c ON o.customer_id = c.id", ((Label) tooltip).getText());
    }

    @Test
    void hideUnusedColumnsActionShowsOnlyCheckedColumns() {
        openBuilder("SELECT o.id");
        HideUnusedColumnsAction action = new HideUnusedColumnsAction(builder());
        action.run();
        assertTrue(action.isChecked());
        // Only the checked columns stay: o.id for orders and c.name for customers.
        assertEquals(1, part(entity("orders")).getChildren().size());
        assertEquals(1, part(entity("customers")).getChildren().size());
        action.run();
        // Running the action again shows all three columns of orders.
        assertEquals(3, part(entity("orders")).getChildren().size());
    }
}
