/*
 * Shows the ORDER BY elements of the current PlainSelect as a tree with three columns (position,
 * expression and direction) and edits that list in place. Each cell reads its OrderByElement
 * directly. The expression and direction editors write back into that element, and the toolbar
 * actions add, delete and reorder entries in the list from getOrderByElements. Every change ends
 * in refreshDiagramAndStatement so the diagram and SQL follow the model. Reorders also call
 * refreshActions, because the move up and move down enablement depends on the selected element's
 * position. The list may be null until the add action creates it.
 */
package com.renritor.ee.vqb.ui.editor.panel;

import com.renritor.ee.vqb.VQBUtils;
import com.renritor.ee.vqb.internal.ui.VQBMessages;
import com.renritor.ee.vqb.ui.editor.VQBEditorPresentation;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.controls.CustomComboBoxCellEditor;
import org.jkiss.dbeaver.ui.controls.ViewerColumnController;
import org.jkiss.dbeaver.ui.editors.TextEditorUtils;

class VQBPanelQueryOrderBy extends VQBPanelQueryExpression<OrderByElement> {

    /**
     * Combo labels for the direction column; setValue treats only this exact ascending string as
     * ascending, so any other value becomes descending.
     */
    public static final String DIRECTION_ASCENDING = "Ascending";
    public static final String DIRECTION_DESCENDING = "Descending";

    protected VQBPanelQueryOrderBy(VQBEditorPresentation presentation) {
        super(presentation);
    }

    @Override
    protected void fillColumns(ViewerColumnController<Object, OrderByElement> columnsController) {
        columnsController.addColumn(
            "#",
            VQBMessages.editor_panel_order_by_columns_element_position,
            SWT.LEFT,
            true,
            true,
            element -> {
                PlainSelect plainSelect = getPlainSelect();
                if (plainSelect != null) {
                    // Positions are shown 1-based: the first element has indexOf 0 and displays
                    // "1".
                    return String.valueOf(plainSelect.getOrderByElements().indexOf(element) + 1);
                }
                return null;
            },
            null);

        // The expression editor suggests the diagram's attribute names. Because it uses
        // SWT.DROP_DOWN without READ_ONLY, free text can still be typed.
        EditingSupport columnEditSupport = new ExpressionEditingSupport<OrderByElement>() {
            @Override
            protected CellEditor getCellEditor(Object element) {
                CustomComboBoxCellEditor cellEditor = new CustomComboBoxCellEditor(
                    elementViewer,
                    elementViewer.getTree(),
                    new String[0],
                    SWT.DROP_DOWN);
                List<String> attrNames = VQBUtils.getAttributeNames(presentation.getVQBEditor().getDiagram(), false);
                cellEditor.setItems(attrNames.toArray(new String[attrNames.size()]));
                TextEditorUtils.enableHostEditorKeyBindingsSupport(presentation.getSQLEditor().getSite(), cellEditor.getControl());
                return cellEditor;
            }

            @Override
            protected String convertExpressionToString(OrderByElement orderByElement) {
                return orderByElement.getExpression().toString();
            }

            @Override
            protected boolean updateElementExpression(OrderByElement parent, OrderByElement orderByElement, Expression expression) {
                // The expression is replaced on the existing element, so the element keeps its
                // position and its ASC/DESC flag.
                orderByElement.setExpression(expression);
                return true;
            }
        };

        columnsController.addColumn(
            VQBMessages.editor_panel_order_by_columns_expression_name,
            VQBMessages.editor_panel_order_by_columns_expression_description,
            SWT.LEFT,
            true,
            true,
            element -> ((OrderByElement) element).getExpression().toString(),
            columnEditSupport);

        // Direction editor: a read-only combo limited to the two labels. getValue uses the same
        // mapping as the column's label, so the combo opens on the current direction.
        EditingSupport ascDescEditingSupport = new EditingSupport(elementViewer) {
            @Override
            protected CellEditor getCellEditor(Object element) {
                ComboBoxCellEditor editor = new CustomComboBoxCellEditor(
                    elementViewer,
                    elementViewer.getTree(),
                    new String[0],
                    SWT.DROP_DOWN | SWT.READ_ONLY);
                editor.setItems(new String[]{DIRECTION_ASCENDING, DIRECTION_DESCENDING});
                return editor;
            }

            @Override
            protected boolean canEdit(Object element) {
                return true;
            }

            @Override
            protected Object getValue(Object element) {
                return ((OrderByElement) element).isAsc() ? DIRECTION_ASCENDING : DIRECTION_DESCENDING;
            }

            @Override
            protected void setValue(Object element, Object value) {
                ((OrderByElement) element).setAsc(DIRECTION_ASCENDING.equals(value));
                // Changing the flag alone does not update the SQL text; this refresh rebuilds the
                // diagram and statement from the model.
                refreshDiagramAndStatement();
            }
        };

        columnsController.addColumn(
            VQBMessages.editor_panel_order_by_columns_order,
            VQBMessages.editor_panel_order_by_columns_order,
            SWT.LEFT,
            true,
            false,
            element -> ((OrderByElement) element).isAsc() ? DIRECTION_ASCENDING : DIRECTION_DESCENDING,
            ascDescEditingSupport);
    }

    @Override
    protected List<OrderByElement> extractRootItems(PlainSelect inputElement) {
        // Returns the select's own element list, which may be null when the query has no ORDER BY;
        // the actions below check for null.
        return inputElement.getOrderByElements();
    }

    @Override
    protected Expression getExpression(OrderByElement orderByElement) {
        return orderByElement.getExpression();
    }

    @Override
    protected DBIcon getDefaultIcon() {
        return UIIcon.SORT;
    }

    @Override
    protected void fillPanelContributions(IContributionManager contributionManager) {
        super.fillPanelContributions(contributionManager);

        // Inserts the new element right after the selected one, or at the end when nothing is
        // selected. For example, with [a, b, c] and b selected, indexOf is 1 and the new element
        // goes to index 2, giving [a, b, new, c].
        contributionManager.add(new Action(VQBMessages.editor_panel_order_by_action_add_column, DBeaverIcons.getImageDescriptor(UIIcon.ROW_ADD)) {
            @Override
            public void run() {
                PlainSelect plainSelect = getPlainSelect();
                if (plainSelect != null) {
                    List<OrderByElement> orderByElements = plainSelect.getOrderByElements();
                    // The list is created on first use and attached to the select, so the new
                    // element becomes part of the query and not of a detached list.
                    if (orderByElements == null) {
                        orderByElements = new ArrayList<>();
                        plainSelect.setOrderByElements(orderByElements);
                    }

                    OrderByElement selectedItem = getSelectedElement();
                    OrderByElement newElement = new OrderByElement();
                    // A new entry starts as ORDER BY 1, a SQL positional reference to the first
                    // select column, until the user edits its expression.
                    newElement.setExpression(new LongValue(1));
                    if (selectedItem != null) {
                        orderByElements.add(orderByElements.indexOf(selectedItem) + 1, newElement);
                    } else {
                        orderByElements.add(newElement);
                    }
                    addNewElement(newElement, 1);
                }
            }
        });

        // Delete works on the select's own list; null is returned when there is no current select.
        contributionManager.add(new DeleteActionAbstract() {
            @Override
            protected List<OrderByElement> getElementsContainer() {
                PlainSelect plainSelect = getPlainSelect();
                return plainSelect != null ? plainSelect.getOrderByElements() : null;
            }
        });
        contributionManager.add(new Separator());

        contributionManager.add(new Action(VQBMessages.editor_panel_order_by_action_move_up, DBeaverIcons.getImageDescriptor(UIIcon.ARROW_UP)) {
            @Override
            public void run() {
                moveElementTo(-1);
            }
            @Override
            public boolean isEnabled() {
                // Enabled only when the selected element is past the first position. An element
                // not found in the list gives indexOf -1, which also disables the action.
                PlainSelect plainSelect = getPlainSelect();
                OrderByElement selectedElement = getSelectedElement();
                if (plainSelect != null && plainSelect.getOrderByElements() != null && selectedElement != null &&
                    plainSelect.getOrderByElements().indexOf(selectedElement) > 0) {
                    return true;
                }
                return false;
            }
        });
        contributionManager.add(new Action(VQBMessages.editor_panel_order_by_action_move_down, DBeaverIcons.getImageDescriptor(UIIcon.ARROW_DOWN)) {
            @Override
            public void run() {
                moveElementTo(1);
            }
            @Override
            public boolean isEnabled() {
                // Enabled unless the selection is last. With three elements, index 2 is not below
                // size - 1 = 2, so the last element cannot move down.
                PlainSelect plainSelect = getPlainSelect();
                OrderByElement selectedElement = getSelectedElement();
                if (plainSelect != null && plainSelect.getOrderByElements() != null && selectedElement != null &&
                    plainSelect.getOrderByElements().indexOf(selectedElement) < plainSelect.getOrderByElements().size() - 1) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Moves the selected element by shift positions, using remove then insert. With [a, b, c] and
     * b selected, shift 1 leaves [a, c] after the remove and inserts at 2, giving [a, c, b]; shift
     * -1 inserts at 0, giving [b, a, c]. The isEnabled checks above keep oldIndex + shift within
     * 0..size after the removal.
     */
    private void moveElementTo(int shift) {
        OrderByElement selectedElement = getSelectedElement();
        if (selectedElement != null) {
            PlainSelect plainSelect = getPlainSelect();
            if (plainSelect != null) {
                List<OrderByElement> orderByElements = plainSelect.getOrderByElements();
                if (orderByElements != null) {
                    // The index must be read before the removal, because remove shifts every later
                    // element down by one.
                    int oldIndex = orderByElements.indexOf(selectedElement);
                    if (orderByElements.remove(selectedElement)) {
                        orderByElements.add(oldIndex + shift, selectedElement);
                        // Action enablement depends on the new position, so it is recomputed
                        // before the statement refresh.
                        presentation.getQueryPanel().refreshActions();
                        refreshDiagramAndStatement();
                    }
                }
            }
        }
    }

    @Override
    protected boolean supportsElementsMove() {
        return true;
    }

    /**
     * Drag-and-drop move. dstIndex is taken before the source is removed, so the result depends on
     * direction. Moving a onto c in [a, b, c] gives dstIndex 2; after the remove the list is [b,
     * c], and inserting at 2 gives [b, c, a], after the target. Moving c onto a inserts at 0,
     * giving [c, a, b], before the target.
     */
    @Override
    protected void moveElementTo(OrderByElement srcElement, OrderByElement dstElement) {
        PlainSelect plainSelect = getPlainSelect();
        List<OrderByElement> orderByElements = plainSelect.getOrderByElements();
        if (orderByElements != null) {
            int dstIndex = orderByElements.indexOf(dstElement);
            if (orderByElements.remove(srcElement)) {
                orderByElements.add(dstIndex, srcElement);
                presentation.getQueryPanel().refreshActions();
                refreshDiagramAndStatement();
            }
        }
    }
}
