/*
 * Exercises the query panel tabs for columns, WHERE, joins, sorting and miscellaneous settings.
 * Each tab edits the parsed PlainSelect through the same means a user has: tree cell editors,
 * toolbar actions, drag moves and the text edit mode. After every edit the helpers wait for
 * pending jobs. The test then checks the regenerated query, the diagram check boxes or the stored
 * preferences. Element lookups always go through select(), so they see the current parse result.
 */
package com.renritor.ee.vqb.ui.editor.panel;

import com.renritor.ee.vqb.VQBConstants;
import com.renritor.ee.vqb.VQBTestSupport;
import com.renritor.ee.vqb.internal.ui.VQBUIActivator;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.statement.select.PlainSelect;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jkiss.dbeaver.erd.ui.editor.ERDViewStyle;
import org.jkiss.dbeaver.ui.controls.folders.TabbedFolderInfo;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PanelJobsTest extends VQBTestSupport {

    /**
     * Activates the folder first, then finds its contents among the folder list; fails with the
     * folder id when no folder with that id holds an element tab.
     */
    private VQBPanelQueryElements<?> tab(String folderId) {
        panel().getFolderList().switchFolder(folderId);
        for (TabbedFolderInfo folder : panel().getFolderList().getFolders()) {
            if (folder.getId().equals(folderId) && folder.getContents() instanceof VQBPanelQueryElements<?> elements) {
                return elements;
            }
        }
        throw new AssertionError(folderId);
    }

    private PlainSelect select() {
        // Read afresh on every call, because the tests pick rows by their index after earlier
        // edits.
        return builder().getQueryInfo().getPlainSelect();
    }

    /**
     * Opens the cell editor of a row's column, types the text (or toggles a check box when the text
     * is null) and applies it, as a user does.
     */
    private void editCell(VQBPanelQueryElements<?> tab, Object element, int column, String text) {
        // The row must be selected before editElement, as a click would do.
        tab.elementViewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(element), true);
        tab.elementViewer.editElement(element, column);
        if (text != null) {
            // The first visible Text or CCombo under the tree is taken as the open cell editor.
            Control editor = findControls(tab.elementViewer.getTree(), c -> (c instanceof Text || c instanceof CCombo) && c.isVisible()).get(0);
            if (editor instanceof Text textEditor) {
                textEditor.setText(text);
            } else {
                ((CCombo) editor).setText(text);
            }
            // DefaultSelection acts like pressing Enter, which applies the typed value.
            editor.notifyListeners(SWT.DefaultSelection, new Event());
        }
        // Waits for pending jobs, so the query and diagram show the edit before the test asserts.
        waitForJobs();
    }

    private void runAction(VQBPanelQueryElements<?> tab, Object selected, String action) {
        // With null the current selection stays, so actions run with no row chosen.
        if (selected != null) {
            tab.elementViewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(selected), true);
        }
        // The action buttons live on the folder list's parent, not on the tab itself.
        pressToolItem(panel().getFolderList().getParent(), action);
        waitForJobs();
    }

    private static List<String> labels(Tree tree, int column) {
        List<String> labels = new ArrayList<>();
        collectLabels(tree.getItems(), column, "", labels);
        return labels;
    }

    /**
     * Depth-first, two spaces per level; for example an AND node and its child give "AND" and "
     * o.total > 100".
     */
    private static void collectLabels(TreeItem[] items, int column, String indent, List<String> labels) {
        for (TreeItem item : items) {
            labels.add(indent + item.getText(column));
            collectLabels(item.getItems(), column, indent + "  ", labels);
        }
    }

    @Test
    void columnsTabEditsSelectList() {
        openBuilder("SELECT o.id");
        VQBPanelQueryElements<?> columns = tab(VQBEditorQueryPanel.FOLDER_ID_SELECT);
        // Row 1 of a plain column: index, expression, and empty alias, group and function cells.
        assertEquals(List.of("1", "o.id", "", "", ""), List.of(columns.elementViewer.getTree().getItem(0).getText(0),
            columns.elementViewer.getTree().getItem(0).getText(1), columns.elementViewer.getTree().getItem(0).getText(2),
            columns.elementViewer.getTree().getItem(0).getText(3), columns.elementViewer.getTree().getItem(0).getText(4)));
        // Replacing the expression moves the diagram check from orders.id to orders.total.
        editCell(columns, select().getSelectItems().get(0), 1, "o.total");
        assertTrue(attribute("orders", "total").isChecked());
        assertFalse(attribute("orders", "id").isChecked());
        // Column 2 is the alias and column 4 the aggregate function, giving SUM(o.total) and
        // c.name AS customer.
        editCell(columns, select().getSelectItems().get(1), 2, "customer");
        editCell(columns, select().getSelectItems().get(0), 4, "SUM");
        assertQuery("SELECT SUM(o.total), c.name AS customer FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100");
        // A null text toggles the group check box in column 3, adding GROUP BY c.name.
        editCell(columns, select().getSelectItems().get(1), 3, null);
        assertQuery("SELECT SUM(o.total), c.name AS customer FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100 GROUP BY c.name");
        editCell(columns, select().getSelectItems().get(0), 1, "c.*");
        assertQuery("SELECT c.*, c.name AS customer FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100 GROUP BY c.name");

        // The new column is inserted after the selected row, at index 1, with the placeholder
        // expression 1.
        runAction(columns, select().getSelectItems().get(0), "Add column");
        assertEquals("1", select().getSelectItems().get(1).toString());
        runAction(columns, select().getSelectItems().get(1), "Move down");
        assertEquals("1", select().getSelectItems().get(2).toString());
        ((VQBPanelQuerySelectItems) columns).moveElementTo(select().getSelectItems().get(2), select().getSelectItems().get(0));
        waitForJobs();
        assertEquals("1", select().getSelectItems().get(0).toString());
        runAction(columns, select().getSelectItems().get(0), "Remove");
        assertQuery("SELECT c.*, c.name AS customer FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100 GROUP BY c.name");
        // Toggling the group check box again drops GROUP BY; the test expects c.* to go with it.
        editCell(columns, select().getSelectItems().get(1), 3, null);
        assertQuery("SELECT c.name AS customer FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100");
        editCell(columns, select().getSelectItems().get(0), 1, "c.*");
        // With nothing selected, the new column is appended after the only existing row.
        runAction(columns, null, "Add column");
        editCell(columns, select().getSelectItems().get(1), 1, "name");
        editCell(columns, select().getSelectItems().get(1), 3, null);
        // An unqualified name is kept as typed, both in the select list and in GROUP BY.
        assertQuery("SELECT c.*, name FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100 GROUP BY name");
        runAction(columns, select().getSelectItems().get(0), "Remove");
        assertQuery("SELECT name FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100 GROUP BY name");
    }

    @Test
    void groupingLeavesRowsWithNothingToGroup() {
        // The select list mixes a column, a function without arguments and an aggregate, and GROUP
        // BY holds an expression plus the column.
        String query = "SELECT name, NOW(), COUNT(*) FROM customers c JOIN orders o ON o.customer_id = c.id GROUP BY UPPER(name), name";
        editor.getDocument().set(query + ";");
        openBuilder("SELECT");
        VQBPanelQueryElements<?> columns = tab(VQBEditorQueryPanel.FOLDER_ID_SELECT);
        // The check mark in the group column shows that row 1's name is part of GROUP BY.
        assertEquals("\u2713", columns.elementViewer.getTree().getItem(0).getText(3));
        editCell(columns, select().getSelectItems().get(1), 3, null);
        editCell(columns, select().getSelectItems().get(2), 3, null);
        // Toggling the NOW() and COUNT(*) rows is expected to leave the query unchanged and to
        // show no message.
        assertQuery(query);
        assertTrue(dialogMessages.isEmpty());
    }

    @Test
    void whereTabShowsConditionTreeAndEditsIt() {
        editor.getDocument().set("SELECT * FROM orders o WHERE o.total > 100 AND (o.id = 1 OR NOT o.customer_id = 2);");
        openBuilder("SELECT");
        VQBPanelQueryElements<?> where = tab(VQBEditorQueryPanel.FOLDER_ID_WHERE);
        // Nested groups appear as a "( ... )" node holding their own operator node.
        assertEquals(List.of("AND", "  o.total > 100", "  ( ... )", "    OR", "      o.id = 1", "      NOT o.customer_id = 2"),
            labels(where.elementViewer.getTree(), 0));
        // With nothing selected, the new condition is joined to the top-level AND.
        runAction(where, null, "Add condition");
        Control editor = findControls(where.elementViewer.getTree(), c -> c instanceof Text && c.isVisible()).get(0);
        ((Text) editor).setText("o.id > 0");
        editor.notifyListeners(SWT.DefaultSelection, new Event());
        waitForJobs();
        assertQuery("SELECT * FROM orders o WHERE o.total > 100 AND (o.id = 1 OR NOT o.customer_id = 2) AND o.id > 0");
        // Path: root AND, its second child "( ... )", and that node's first child, the OR.
        TreeItem orItem = where.elementViewer.getTree().getItem(0).getItem(1).getItem(0);
        runAction(where, orItem.getItem(0).getData(), "Remove");
        // Removing one OR operand leaves the other one still inside its parentheses.
        assertQuery("SELECT * FROM orders o WHERE o.total > 100 AND (NOT o.customer_id = 2) AND o.id > 0");

        panel().toggleEditMode();
        assertTrue(panel().isTextEditMode());
        StyledText text = (StyledText) findControls(panel().getFolderList(), c -> c instanceof StyledText && c.isVisible()).get(0);
        text.setText("= 5");
        panel().toggleEditMode();
        assertTrue(panel().isTextEditMode());
        // Invalid text keeps text mode open and reports a parse error, and the query stays as it
        // was.
        assertTrue(dialogMessages.get(0).startsWith("Parse error"));
        assertQuery("SELECT * FROM orders o WHERE o.total > 100 AND (NOT o.customer_id = 2) AND o.id > 0");
        text.setText("o.total < 5");
        panel().toggleEditMode();
        waitForJobs();
        assertFalse(panel().isTextEditMode());
        // Valid text replaces the whole WHERE clause and returns the tab to tree mode.
        assertQuery("SELECT * FROM orders o WHERE o.total < 5");
        panel().toggleEditMode();
        text.setText(" ");
        panel().toggleEditMode();
        waitForJobs();
        // Blank text removes the WHERE clause altogether.
        assertQuery("SELECT * FROM orders o");
    }

    @Test
    void joinsTabChangesTypeAndRenamesAlias() {
        openBuilder("SELECT o.id");
        VQBPanelQueryElements<?> joins = tab(VQBEditorQueryPanel.FOLDER_ID_JOINS);
        // A joined table is listed with its ON condition indented below it.
        assertEquals(List.of("customers", "  o.customer_id = c.id"), labels(joins.elementViewer.getTree(), 0));
        Object join = select().getJoins().get(0);
        joins.elementViewer.editElement(join, 1);
        CCombo combo = (CCombo) findControls(joins.elementViewer.getTree(), c -> c instanceof CCombo && c.isVisible()).get(0);
        // Column 1 is the join type combo, which offers these four types.
        assertEquals(List.of("INNER", "LEFT", "RIGHT", "FULL OUTER"), List.of(combo.getItems()));
        combo.setText("LEFT");
        combo.notifyListeners(SWT.DefaultSelection, new Event());
        waitForJobs();
        editCell(joins, join, 2, "cu");
        // Renaming the alias to cu also rewrites c.name and the ON condition, and adds AS; the
        // WHERE clause only uses o.
        assertQuery("SELECT o.id, cu.name FROM orders o LEFT JOIN customers AS cu ON o.customer_id = cu.id WHERE o.total > 100");
        // customers.name stays checked, so the diagram still maps the renamed column.
        assertTrue(attribute("customers", "name").isChecked());
    }

    @Test
    void sortingTabEditsOrderBy() {
        editor.getDocument().set("SELECT * FROM orders o ORDER BY o.id, o.total DESC;");
        openBuilder("SELECT");
        VQBPanelQueryElements<?> sorting = tab(VQBEditorQueryPanel.FOLDER_ID_ORDER_BY);
        // Column 2 shows the sort direction of each ORDER BY entry.
        assertEquals(List.of("Ascending", "Descending"), labels(sorting.elementViewer.getTree(), 2));
        runAction(sorting, select().getOrderByElements().get(0), "Add sort column");
        editCell(sorting, select().getOrderByElements().get(1), 1, "o.customer_id");
        editCell(sorting, select().getOrderByElements().get(1), 2, "Descending");
        assertQuery("SELECT * FROM orders o ORDER BY o.id, o.customer_id DESC, o.total DESC");
        runAction(sorting, select().getOrderByElements().get(0), "Move down");
        runAction(sorting, select().getOrderByElements().get(2), "Move up");
        // Trace: [id, customer_id DESC, total DESC]; moving index 0 down gives [customer_id, id,
        // total], and moving index 2 up gives [customer_id, total, id].
        assertQuery("SELECT * FROM orders o ORDER BY o.customer_id DESC, o.total DESC, o.id");
        ((VQBPanelQueryOrderBy) sorting).moveElementTo(select().getOrderByElements().get(2), select().getOrderByElements().get(0));
        waitForJobs();
        // After the drag [id, customer_id, total], removing index 1 leaves o.id, o.total DESC.
        runAction(sorting, select().getOrderByElements().get(1), "Remove");
        assertQuery("SELECT * FROM orders o ORDER BY o.id, o.total DESC");
    }

    @Test
    void miscellaneousTabStoresPreferences() {
        openBuilder("SELECT o.id");
        panel().getFolderList().switchFolder(VQBEditorQueryPanel.FOLDER_ID_OTHER);
        // The settings tree is found by its four rows; row 1 holds the full-name setting checked
        // below.
        Tree tree = (Tree) findControls(panel().getFolderList(), c -> c instanceof Tree && ((Tree) c).getItemCount() == 4).get(0);
        Rectangle cell = tree.getItem(1).getBounds(1);
        Event click = new Event();
        click.button = 1;
        // The click lands in the middle of row 1's value cell, column 1.
        click.x = cell.x + cell.width / 2;
        click.y = cell.y + cell.height / 2;
        tree.setSelection(tree.getItem(1));
        try {
            // Each mouse down flips the value; it is stored as a preference, shown as text and
            // applied to the diagram's ENTITY_FQN style.
            tree.notifyListeners(SWT.MouseDown, click);
            waitForJobs();
            assertFalse(preference(VQBConstants.PREF_USE_FQ_NAMES));
            assertEquals("false", tree.getItem(1).getText(1));
            assertFalse(builder().getDiagram().hasAttributeStyle(ERDViewStyle.ENTITY_FQN));
            tree.notifyListeners(SWT.MouseDown, click);
            waitForJobs();
            assertTrue(preference(VQBConstants.PREF_USE_FQ_NAMES));
            assertTrue(builder().getDiagram().hasAttributeStyle(ERDViewStyle.ENTITY_FQN));
        } finally {
            // Restores the default for later tests even if an assertion fails.
            VQBUIActivator.getDefault().getPreferences().setValue(VQBConstants.PREF_USE_FQ_NAMES, true);
        }
    }
}
