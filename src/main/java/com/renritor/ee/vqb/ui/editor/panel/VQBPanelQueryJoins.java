/*
 * Shows the joins of a parsed plain SELECT as a tree: each Join is a top-level row, and its
 * children are its ON conditions, split into nested parts when the condition is compound. The
 * added columns show the joined table name or condition text, the join type with a combo editor,
 * and the right-hand item's alias with a text editor. Edits change the parsed Join objects in
 * place. A type change then calls refreshDiagramAndStatement, while alias changes are handed to
 * VQBUtils.updateTableAlias. Rows appear only after loadElements has set the viewer input from the
 * current query info.
 */
package com.renritor.ee.vqb.ui.editor.panel;

import com.renritor.ee.vqb.VQBUtils;
import com.renritor.ee.vqb.internal.ui.VQBMessages;
import com.renritor.ee.vqb.ui.editor.VQBEditorPresentation;
import com.renritor.ee.vqb.ui.model.VQBJoinType;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.ui.controls.CustomComboBoxCellEditor;
import org.jkiss.dbeaver.ui.controls.TreeContentProvider;
import org.jkiss.dbeaver.ui.controls.ViewerColumnController;
import org.jkiss.utils.CommonUtils;

/**
 * VQBPanelQueryJoins
 */
class VQBPanelQueryJoins extends VQBPanelQueryElements<Object> {
    protected VQBPanelQueryJoins(VQBEditorPresentation presentation) {
        super(presentation);
    }

    @Override
    protected TreeContentProvider makeContentProvider() {
        // Builds the tree structure: joins are the roots, and the conditions reached through
        // getJoinConditions are their only children.
        return new TreeContentProvider() {
            @Override
            public Object[] getElements(Object inputElement) {
                // When the input is a single Join rather than the join list, its conditions become
                // the root rows.
                if (inputElement instanceof Join) {
                    return getChildren(inputElement);
                }
                return super.getElements(inputElement);
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                if (parentElement instanceof Join) {
                    final Expression conditions = getJoinConditions((Join)parentElement);
                    // A simple join has no condition, so returning null leaves the row without
                    // children.
                    if (conditions == null) {
                        return null;
                    }
                    List<Expression> result = new ArrayList<>();
                    // A compound condition is handed to collectNestedConditions with the whole
                    // expression as both its root and its starting node, and that call fills
                    // result with the parts. Any other condition becomes the only child.
                    if (VQBUtils.isCompoundExpression(conditions)) {
                        VQBUtils.collectNestedConditions(getQueryInfo(), result, conditions, conditions);
                    } else {
                        result.add(conditions);
                    }
                    return result.toArray();
                }
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                if (element instanceof Join) {
                    // Uses the same null test as getChildren, so the expand arrow appears only
                    // when there are condition rows to show.
                    return (getJoinConditions((Join)element) != null);
                }
                return false;
            }

        };
    }

    @Override
    protected void loadElements() {
        SelectBody selectBody = getQueryInfo().getParsedQuery().getSelectBody();
        // Only a plain SELECT carries a join list. Any other body type gets an empty list, so the
        // panel shows no rows instead of stale ones.
        if (selectBody instanceof PlainSelect) {
            elementViewer.setInput(((PlainSelect) selectBody).getJoins());
        } else {
            elementViewer.setInput(new ArrayList<>(0));
        }
        // Expands every join so its condition rows are visible at once.
        elementViewer.expandAll();
    }

    @Override
    protected void fillColumns(ViewerColumnController<Object, Object> columnsController) {
        super.fillColumns(columnsController);

        columnsController.addColumn(
            VQBMessages.editor_panel_joins_columns_join_conditions_name,
            VQBMessages.editor_panel_joins_columns_join_conditions_description,
            SWT.LEFT,
            true,
            true,
            item -> {
                // For a join row, this shows the full name of the right-hand item only when that
                // item is a Table. Other right-hand items, and any other object type, get a null
                // label. Condition rows show their SQL text.
                if (item instanceof Join) {
                    FromItem rightItem = ((Join) item).getRightItem();
                    if (rightItem instanceof Table) {
                        return ((Table) rightItem).getFullyQualifiedName();
                    }
                } else if (item instanceof Expression) {
                    return item.toString();
                }
                return null;
            }, null);
        EditingSupport typeEditingSupport = new EditingSupport(elementViewer) {
            @Override
            protected CellEditor getCellEditor(Object element) {
                // A new combo is built for each edit. It lists only the supported join types, in
                // the order VQBJoinType.values() returns them.
                ComboBoxCellEditor editor = new CustomComboBoxCellEditor(elementViewer, elementViewer.getTree(), new String[0], SWT.DROP_DOWN | SWT.READ_ONLY);
                VQBJoinType[] types = VQBJoinType.values();
                List<String> typeNames = new ArrayList<>();
                for (VQBJoinType type : types) {
                    if (type.isSupported()) {
                        typeNames.add(type.getName());
                    }
                }

                editor.setItems(typeNames.toArray(new String[typeNames.size()]));
                return editor;
            }

            @Override
            protected boolean canEdit(Object element) {
                return (element instanceof Join);
            }

            @Override
            protected Object getValue(Object element) {
                if (element instanceof Join) {
                    // Returns the current type's name, which is also the form setValue expects
                    // back from the editor.
                    return VQBJoinType.getByJoin((Join) element).getName();
                }
                return null;
            }

            @Override
            protected void setValue(Object element, Object value) {
                if (element instanceof Join) {
                    VQBJoinType oldType = VQBJoinType.getByJoin((Join) element);
                    VQBJoinType newType = VQBJoinType.getByName((String)value);
                    // Changes the Join and refreshes the diagram and statement only when the
                    // chosen type differs from the current one. Picking the same type does
                    // nothing.
                    if (oldType != newType) {
                        newType.setJoinType((Join) element);
                        refreshDiagramAndStatement();
                    }
                }
            }
        };
        columnsController.addColumn(
            VQBMessages.editor_panel_joins_columns_join_type_name,
            VQBMessages.editor_panel_joins_columns_join_type_description,
            SWT.LEFT,
            true,
            true,
            item -> {
                if (item instanceof Join) {
                    return VQBJoinType.getByJoin((Join) item).getName();
                }
                return null;
            }, typeEditingSupport);

        TextEditingSupport<Object> aliasEditingSupport = new TextEditingSupport<Object>() {
            @Override
            protected boolean canEdit(Object element) {
                return (element instanceof Join);
            }

            @Override
            protected String convertExpressionToString(Object join) {
                if (join instanceof Join) {
                    Alias alias = ((Join) join).getRightItem().getAlias();
                    // A missing alias is shown as an empty string so the editor starts blank. The
                    // label column uses null instead.
                    return alias == null ? "" : alias.getName();
                }
                return null;
            }

            @Override
            protected void updateElementText(Object join, String text) {
                if (join instanceof Join) {
                    // Empty text clears the alias. The update is applied only when the right-hand
                    // item is a Table; for any other item the edit is dropped.
                    Alias alias = CommonUtils.isEmpty(text) ? null : new Alias(text);
                    if (((Join) join).getRightItem() instanceof Table) {
                        VQBUtils.updateTableAlias(getQueryInfo(), (Table) ((Join) join).getRightItem(), alias);
                    }
                }
            }
        };
        columnsController.addColumn(
            VQBMessages.editor_panel_joins_columns_alias_name,
            VQBMessages.editor_panel_joins_columns_alias_description,
            SWT.LEFT,
            true,
            true,
            item -> {
                if (item instanceof Join) {
                    Alias alias = ((Join) item).getRightItem().getAlias();
                    // A missing alias gives a null label, not an empty string.
                    return alias == null ? null : alias.getName();
                }
                return null;
            }, aliasEditingSupport);
    }

    @Override
    protected DBIcon getDefaultIcon() {
        // Rows have no default icon.
        return null;
    }

    /**
     * A simple join has no ON condition, so it reports null. For any other join, the ON expression
     * comes from VQBUtils.getJoinOnExpression, which may itself be null.
     */
    private Expression getJoinConditions(Join join) {
        if (join.isSimple()) {
            return null;
        } else {
            return VQBUtils.getJoinOnExpression(join);
        }
    }

}
