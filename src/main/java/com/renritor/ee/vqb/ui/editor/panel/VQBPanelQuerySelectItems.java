/*
 * Shows the select list of the query's plain SELECT as tree rows and edits that list and its GROUP
 * BY clause in place, using JSqlParser objects. Five columns are registered: position, expression,
 * alias, a grouping checkbox and an aggregate function. Editors and toolbar actions replace,
 * insert, remove or reorder entries in the list returned by getSelectItems and add or drop GROUP
 * BY expressions. Most of them then call refreshDiagramAndStatement so the diagram and SQL text
 * match the changed tree. Grouping and aggregation are coupled: checking a row's grouping box
 * unwraps a function to its first argument, and other ungrouped plain columns get a default
 * aggregate.
 */
package com.renritor.ee.vqb.ui.editor.panel;

import com.renritor.ee.vqb.VQBUtils;
import com.renritor.ee.vqb.internal.ui.VQBMessages;
import com.renritor.ee.vqb.ui.editor.VQBEditorPresentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.controls.CustomCheckboxCellEditor;
import org.jkiss.dbeaver.ui.controls.CustomComboBoxCellEditor;
import org.jkiss.dbeaver.ui.controls.ViewerColumnController;
import org.jkiss.dbeaver.ui.editors.TextEditorUtils;
import org.jkiss.utils.CommonUtils;

/**
 * Rows are JSqlParser SelectItem objects, so the inherited viewer and editing helpers hand
 * SelectItem values to every override below.
 */
class VQBPanelQuerySelectItems extends VQBPanelQueryElements<SelectItem> {
    private static final Log log = Log.getLog(VQBPanelQuerySelectItems.class);

    /**
     * The first entry is a single space, not a function name, so the function combo offers a
     * blank-looking choice ahead of the five aggregate names.
     */
    private static final String[] AGGREGATION_FUNCTIONS = new String[]{" ", "COUNT", "AVG", "MAX", "MIN", "SUM"};

    protected VQBPanelQuerySelectItems(VQBEditorPresentation presentation) {
        super(presentation);
    }

    @Override
    protected void loadElements() {
        // When getPlainSelect returns null, the query has no plain SELECT to show.
        PlainSelect plainSelect = getPlainSelect();
        if (plainSelect != null) {
            // The viewer input is the list returned by getSelectItems, so the position column and
            // the actions below work on the same list the viewer shows.
            elementViewer.setInput(plainSelect.getSelectItems());
        } else {
            // Nothing to select
            elementViewer.setInput(new ArrayList<>(0));
        }
    }

    /**
     * Keeps the replaced item at the old item's position so the column order in the SQL is
     * unchanged.
     */
    private void replaceSelectItem(SelectItem oldItem, SelectItem newItem) {
        PlainSelect plainSelect = getPlainSelect();
        if (plainSelect != null) {
            List<SelectItem> selectItems = plainSelect.getSelectItems();
            // The lookup uses List.indexOf, so it depends on how the item type defines equality.
            int itemIndex = selectItems.indexOf(oldItem);
            if (itemIndex >= 0) {
                selectItems.set(itemIndex, newItem);
            } else {
                // The list is left unchanged and nothing is thrown, so callers that return true
                // still report the edit as done.
                log.error("Can't find old select item [" + oldItem + "]");
            }
        }
    }

    @Override
    protected void fillColumns(ViewerColumnController<Object, SelectItem> columnsController) {
        // The number is recomputed from the list on every label request, so it follows inserts,
        // removals and moves without stored state.
        columnsController.addColumn("#", VQBMessages.editor_panel_select_items_column_item_position_description, SWT.LEFT, true, true, element -> {
            SelectItem selectItem = (SelectItem) element;
            PlainSelect plainSelect = getPlainSelect();
            if (plainSelect != null) {
                // The zero-based index plus one gives the displayed position, for example the
                // third item shows "3". A null plain select yields a null label.
                return String.valueOf(plainSelect.getSelectItems().indexOf(selectItem) + 1);
            } else {
                return null;
            }
        }, null);
        // Edits the expression cell through a combo of diagram attribute names, with star forms
        // handled before the inherited text handling.
        EditingSupport expressionEditSupport = new ExpressionEditingSupport<SelectItem>() {
            @Override
            protected CellEditor getCellEditor(Object element) {
                // The combo starts with an empty item array and is filled below. A new editor is
                // built for each edit, so the list reflects the diagram at the moment editing
                // starts.
                CustomComboBoxCellEditor cellEditor = new CustomComboBoxCellEditor(elementViewer, elementViewer.getTree(), new String[0], SWT.DROP_DOWN);
                List<String> attrNames = VQBUtils.getAttributeNames(presentation.getVQBEditor().getDiagram(), true);
                // The star is appended after the attribute names, so the list returned by
                // getAttributeNames must accept additions.
                attrNames.add("*");
                cellEditor.setItems(attrNames.toArray(new String[0]));
                // Lets the host SQL editor's key bindings keep working while the combo has focus.
                TextEditorUtils.enableHostEditorKeyBindingsSupport(presentation.getSQLEditor().getSite(), cellEditor.getControl());

                return cellEditor;
            }

            @Override
            protected boolean setValue(SelectItem selectItem, String text) {
                // Only the exact text "*" becomes AllColumns. Any other text ending in ".*"
                // becomes AllTableColumns, and all remaining text goes to the inherited handler.
                if (text.equals("*")) {
                    replaceSelectItem(selectItem, new AllColumns());
                    return true;
                } else if (text.endsWith(".*")) {
                    // Dropping the last two characters leaves the table name, for example
                    // "orders.*" (8 characters) becomes the table "orders".
                    replaceSelectItem(selectItem, new AllTableColumns(new Table(text.substring(0, text.length() - 2))));
                    return true;
                } else {
                    return super.setValue(selectItem, text);
                }
            }

            @Override
            protected String convertExpressionToString(SelectItem selectItem) {
                // Expression items show only the expression, without the alias, because the alias
                // has its own column.
                if (selectItem instanceof SelectExpressionItem) {
                    return ((SelectExpressionItem) selectItem).getExpression().toString();
                } else {
                    return super.convertExpressionToString(selectItem);
                }
            }

            // The new expression always goes into a fresh SelectExpressionItem. GROUP BY is
            // adjusted only when the old item is an expression item and the query already has a
            // GROUP BY.
            @Override
            protected boolean updateElementExpression(SelectItem parent, SelectItem selectItem, Expression expression) {
                // The fresh item starts with no alias. Only the grouped path below copies the old
                // alias onto it.
                SelectExpressionItem newItem = new SelectExpressionItem(expression);
                if (selectItem instanceof SelectExpressionItem) {
                    SelectExpressionItem selectExpressionItem = (SelectExpressionItem) selectItem;

                    // Rebuild grouping
                    Expression selectExpression = selectExpressionItem.getExpression();
                    // Reads the plain select again so the GROUP BY being changed belongs to the
                    // query currently shown.
                    PlainSelect pSelect = getPlainSelect();
                    if (pSelect != null) {
                        GroupByElement groupBy = pSelect.getGroupBy();
                        if (groupBy != null) {
                            List<Expression> groupByExpressions = groupBy.getGroupByExpressions();

                            List<SelectItem> selectItems = pSelect.getSelectItems();

                            // If aggregate function
                            if (selectExpression instanceof Function) {
                                // Add expression in group by list
                                addExpressionInGroupBy(expression, groupBy);

                                // Delete aggregate function from select items
                                selectItems.remove(selectItem);
                                // In this branch the old item is removed and the new one appended,
                                // so the edited row moves to the end of the list and keeps no
                                // alias. For example, [a, COUNT(b)] GROUP BY a, with COUNT(b)
                                // edited to c, becomes [a, c] GROUP BY a, c.
                                selectItems.add(newItem);

                                // Returns before replaceSelectItem runs, because the list has
                                // already been changed here.
                                return true;
                            }

                            // If the group by list doesn't contain expression then add it to the group
                            if (!isExpressionInGroupBy(groupByExpressions, expression)) {
                                // The new expression is added to the grouping before the old one
                                // is taken out, so a grouped row stays grouped after its
                                // expression changes.
                                addExpressionInGroupBy(expression, groupBy);
                            }

                            if (isExpressionInGroupBy(groupByExpressions, selectExpression)) {
                                // Removal is given the old item, so the old expression is what
                                // leaves the grouping.
                                VQBUtils.removeExpressionFromGrouping(pSelect, selectExpressionItem, groupBy);
                            }

                            // Reuse old alias
                            newItem.setAlias(selectExpressionItem.getAlias());
                        }
                    }
                }
                // Puts the new item at the old item's position. Without a GROUP BY this is the
                // only change made.
                replaceSelectItem(selectItem, newItem);
                return true;
            }
        };
        // The label provider also has a side effect: in a grouped query, rendering a plain column
        // that is not yet in GROUP BY adds it there.
        columnsController.addColumn(VQBMessages.editor_panel_select_items_columns_expression_name, VQBMessages.editor_panel_select_items_columns_expression_description, SWT.LEFT, true, true, element -> {
            SelectItem selectItem = (SelectItem) element;

            if (selectItem instanceof SelectExpressionItem) {
                Expression expression = ((SelectExpressionItem) selectItem).getExpression();

                // Only Column expressions are added this way. Functions and other expressions are
                // shown without touching the grouping.
                if (expression instanceof Column) {
                    PlainSelect plainSelect = getPlainSelect();
                    if (plainSelect != null) {
                        GroupByElement groupBy = plainSelect.getGroupBy();
                        if (groupBy != null) {
                            List<Expression> groupByExpressions = groupBy.getGroupByExpressions();
                            if (!isExpressionInGroupBy(groupByExpressions, expression)) {
                                // If column in select is not in group then add it into group
                                addExpressionInGroupBy(expression, groupBy);

                                // Refreshes only when the grouping actually changed, so repeated
                                // label requests do not refresh again once the column is grouped.
                                refreshDiagramAndStatement();
                            }
                        }
                    }
                }

                // An expression item with a null expression gets a null label.
                return expression == null ? null : expression.toString();
            }
            // Star items fall back to their SQL text, such as "*" or "t.*".
            return selectItem.toString();
        }, expressionEditSupport);
        // Edits the alias as plain text. Star items have no alias, so they show an empty string
        // and ignore edits.
        EditingSupport aliasEditingSupport = new TextEditingSupport<SelectItem>() {
            @Override
            protected String convertExpressionToString(SelectItem selectItem) {
                if (selectItem instanceof SelectExpressionItem) {
                    Alias alias = ((SelectExpressionItem) selectItem).getAlias();
                    return alias == null ? "" : alias.getName();
                }
                return "";
            }

            @Override
            protected void updateElementText(SelectItem selectItem, String text) {
                if (selectItem instanceof SelectExpressionItem) {
                    // Empty text removes the alias instead of creating an Alias with an empty
                    // name, so clearing the cell removes the "AS" part.
                    if (CommonUtils.isEmpty(text)) {
                        ((SelectExpressionItem) selectItem).setAlias(null);
                    } else {
                        ((SelectExpressionItem) selectItem).setAlias(new Alias(text));
                    }
                }
            }
        };
        // The label is null both for rows without an alias and for star items.
        columnsController.addColumn(VQBMessages.editor_panel_select_items_columns_alias_name, VQBMessages.editor_panel_select_items_columns_alias_description, SWT.LEFT, true, false, element -> {
            SelectItem selectItem = (SelectItem) element;
            if (selectItem instanceof SelectExpressionItem) {
                Alias alias = ((SelectExpressionItem) selectItem).getAlias();
                if (alias != null) {
                    return alias.getName();
                }
            }
            return null;
        }, aliasEditingSupport);
        // Handles the grouping checkbox. Checking a row adds its expression, or the first argument
        // of its function, to GROUP BY, creating the clause if needed.
        EditingSupport groupByEditingSupport = new EditingSupport(elementViewer) {
            @Override
            protected CellEditor getCellEditor(Object o) {
                // A new checkbox editor is built on the tree for each edit.
                return new CustomCheckboxCellEditor(elementViewer.getTree(), 0);
            }

            @Override
            protected boolean canEdit(Object o) {
                // Functions over all columns, such as COUNT(*), or with no arguments, such as NOW(),
                // have no expression to group by.
                if (o instanceof SelectExpressionItem) {
                    Expression expression = ((SelectExpressionItem) o).getExpression();
                    if (expression instanceof Function) {
                        // A function with an argument list, for example SUM(price), stays
                        // editable. Checking it unwraps the row to price in setValue.
                        return !VQBUtils.isAllColumns((Function) expression) && ((Function) expression).getParameters() != null;
                    } else {
                        return true;
                    }
                } else {
                    return o instanceof Column;
                }
            }

            @Override
            protected Object getValue(Object element) {
                PlainSelect plainSelect = getPlainSelect();
                if (plainSelect != null) {
                    GroupByElement groupBy = plainSelect.getGroupBy();
                    if (groupBy != null) {
                        List<Expression> groupByExpr = groupBy.getGroupByExpressions();
                        // The cast assumes the row is an expression item.
                        Expression expression = ((SelectExpressionItem) element).getExpression();
                        // A function row is compared by its whole SQL text, so SUM(price) counts
                        // as grouped only if GROUP BY contains that same text.
                        return isExpressionInGroupBy(groupByExpr, expression);
                    }
                }
                return false;
            }

            @Override
            protected void setValue(Object element, Object value) {
                // Reads the parsed statement directly, and does nothing unless it is a plain
                // SELECT and the row is an expression item.
                SelectBody selectBody = getQueryInfo().getParsedQuery().getSelectBody();
                if (selectBody instanceof PlainSelect && element instanceof SelectExpressionItem) {
                    PlainSelect pSelect = (PlainSelect) selectBody;
                    GroupByElement groupBy = pSelect.getGroupBy();
                    SelectExpressionItem selectExpressionItem = (SelectExpressionItem) element;
                    Expression elementExpression = selectExpressionItem.getExpression();
                    List<SelectItem> selectItems = pSelect.getSelectItems();
                    if (Boolean.TRUE.equals(value)) {
                        // Without a GROUP BY, a new clause is built here and attached to the
                        // select only after its first expression is chosen.
                        if (groupBy == null) {
                            // Create GroupByElement
                            GroupByElement groupByElement = new GroupByElement();
                            if (elementExpression instanceof Function) {
                                // Only the first argument is kept. For example, SUM(price) yields
                                // price and any further arguments are dropped.
                                Expression functionExpression = ((Function) elementExpression).getParameters().getExpressions().get(0);
                                // The function row is replaced in place by its bare argument, so
                                // [SUM(price)] becomes [price] GROUP BY price.
                                replaceFunctionToSelectItem(selectItems, functionExpression, selectExpressionItem);

                                groupByElement.addGroupByExpression(functionExpression);
                            } else {
                                groupByElement.addGroupByExpression(elementExpression);

                                // When the grouped column is the only select item, COUNT(*) is
                                // appended so the grouped query still returns an aggregate. For
                                // example, SELECT city becomes SELECT city, COUNT(*) ... GROUP BY
                                // city.
                                if (selectItems.size() == 1) {
                                    //Create Count(*) function
                                    Function countFunction = new Function();
                                    countFunction.setName("COUNT");
                                    // setAllColumns(true) makes JSqlParser render the function as
                                    // COUNT(*) with no argument list.
                                    countFunction.setAllColumns(true);

                                    SelectExpressionItem newItem = new SelectExpressionItem(countFunction);
                                    selectItems.add(newItem);
                                }
                            }
                            pSelect.setGroupByElement(groupByElement);
                        } else {
                            if (elementExpression instanceof Function) {
                                Function function = (Function) elementExpression;
                                if (VQBUtils.isAllColumns(function)) {
                                    // An all-columns function such as COUNT(*) has no argument to
                                    // group by, so the method returns here and skips both
                                    // aggregation and the refresh below.
                                    return;
                                }
                                // Takes the first argument as in the branch above, so an existing
                                // GROUP BY gains the argument and the row becomes that bare
                                // argument.
                                Expression functionExpression = function.getParameters().getExpressions().get(0);
                                replaceFunctionToSelectItem(selectItems, functionExpression, selectExpressionItem);
                                addExpressionInGroupBy(functionExpression, groupBy);

                            } else {
                                // addExpressionInGroupBy skips the expression if it already counts
                                // as grouped, so re-checking a row adds nothing twice.
                                addExpressionInGroupBy(elementExpression, groupBy);
                            }
                        }
                        // Runs after the grouping change, so every other plain column that is
                        // still ungrouped gets a default aggregate.
                        selectItemsAggregation(pSelect, element);
                    } else if (Boolean.FALSE.equals(value)) {
                        // Unchecking does nothing when there is no GROUP BY. The row itself is
                        // left as it is.
                        if (groupBy != null) {
                            //Delete expression from group by
                            VQBUtils.removeExpressionFromGrouping(pSelect, selectExpressionItem, groupBy);
                        }
                    }
                    // Runs for both true and false, and also for any other value, so the diagram
                    // and SQL text are refreshed after every edit that gets this far.
                    refreshDiagramAndStatement();
                }
            }
        };
        // The checkbox state comes from the current parse. Star items, function rows and any row
        // in a query without a GROUP BY all show unchecked.
        columnsController.addBooleanColumn(VQBMessages.editor_panel_select_items_columns_grouping_name, VQBMessages.editor_panel_select_items_columns_grouping_description, SWT.LEFT, true, false, element -> {
            SelectItem selectItem = (SelectItem) element;
            SelectBody selectBody = getQueryInfo().getParsedQuery().getSelectBody();
            if (selectBody instanceof PlainSelect) {
                // Star items are excluded before the cast below, because they are not expression
                // items.
                if ((selectItem instanceof AllColumns) || (selectItem instanceof AllTableColumns)) {
                    return false;
                }

                GroupByElement groupBy = ((PlainSelect) selectBody).getGroupBy();
                if (groupBy != null) {
                    SelectExpressionItem selectExpressionItem = (SelectExpressionItem) selectItem;
                    Expression expression = selectExpressionItem.getExpression();
                    List<Expression> groupByExpr = groupBy.getGroupByExpressions();
                    // Function rows stay unchecked even when their text appears in GROUP BY.
                    if (!(expression instanceof Function)) {
                        return isExpressionInGroupBy(groupByExpr, expression);
                    }
                }
            }
            return false;
        }, groupByEditingSupport);
        // Edits the aggregate function. Choosing a name wraps the row's expression in that
        // function or renames the existing function, and a null expression unwraps it.
        EditingSupport groupingExpressionEditSupport = new ExpressionEditingSupport<SelectItem>() {
            @Override
            protected CellEditor getCellEditor(Object element) {
                ComboBoxCellEditor editor = new CustomComboBoxCellEditor(elementViewer, elementViewer.getTree(), new String[0], SWT.DROP_DOWN);
                // The items come from the shared constant array, so every function cell offers the
                // same six choices.
                editor.setItems(AGGREGATION_FUNCTIONS);
                TextEditorUtils.enableHostEditorKeyBindingsSupport(presentation.getSQLEditor().getSite(), editor.getControl());

                return editor;
            }

            @Override
            protected boolean setValue(SelectItem selectItem, String text) {
                return super.setValue(selectItem, text);
            }

            @Override
            protected String convertExpressionToString(SelectItem selectItem) {
                if (selectItem instanceof SelectExpressionItem) {
                    Expression expression = ((SelectExpressionItem) selectItem).getExpression();
                    // A function row shows only its name, such as "SUM", while its arguments
                    // appear in the expression column.
                    if (expression instanceof Function) {
                        return ((Function) expression).getName();
                    }
                    return "";
                } else {
                    // Star items fall back to the inherited conversion.
                    return super.convertExpressionToString(selectItem);
                }
            }

            @Override
            protected boolean updateElementExpression(SelectItem parent, SelectItem selectItem, Expression expression) {
                // The cast assumes an expression item. canEdit rejects the star item types before
                // an edit can start.
                Expression selectItemExpression = ((SelectExpressionItem) selectItem).getExpression();
                PlainSelect plainSelect = getPlainSelect();

                // A null expression unwraps an existing function: the row becomes the function's
                // first argument at the same position, and that argument is added to an existing
                // GROUP BY.
                if (expression == null && plainSelect != null) {
                    if (selectItemExpression instanceof Function) {
                        // Arguments after the first are dropped, as in the grouping editor.
                        Expression functionExpression = ((Function) selectItemExpression).getParameters().getExpressions().get(0);
                        replaceFunctionToSelectItem(plainSelect.getSelectItems(), functionExpression, (SelectExpressionItem) selectItem);
                        GroupByElement groupBy = plainSelect.getGroupBy();
                        if (groupBy != null) {
                            addExpressionInGroupBy(functionExpression, groupBy);
                        }
                    }
                }
                // If new aggregate function
                if (expression instanceof Function) {
                    // A plain expression becomes the only argument of the given function, so price
                    // with SUM gives SUM(price). The new item has no alias.
                    if (!(selectItemExpression instanceof Function)) {

                        Function function = (Function) expression;
                        ExpressionList exprList = new ExpressionList();
                        // A single-element list wraps the current expression as the function's
                        // argument.
                        exprList.setExpressions(Collections.singletonList(selectItemExpression));
                        function.setParameters(exprList);

                        // The new function item replaces the old row at the same position.
                        SelectExpressionItem newItem = new SelectExpressionItem(function);
                        replaceSelectItem(selectItem, newItem);
                    } else {
                        // Update function name
                        ((Function) selectItemExpression).setName(((Function) expression).getName());
                    }
                } else {
                    // For any other non-null expression, a function is built whose name is that
                    // expression's SQL text and whose arguments are taken from the current row.
                    Function customFunction = new Function();
                    ExpressionList expressionList;
                    if (!(selectItemExpression instanceof Function)) {

                        // A plain expression becomes the single argument, for example name with
                        // the text UPPER gives UPPER(name).
                        expressionList = new ExpressionList(Collections.singletonList(selectItemExpression));
                    } else {

                        ExpressionList expressionFunctionList = ((Function) selectItemExpression).getParameters();
                        // A function without an argument list, such as NOW(), has nothing to carry
                        // over, so the edit is rejected with false.
                        if (expressionFunctionList == null) {
                            return false;
                        }
                        // The existing arguments go into a new ExpressionList, so the function
                        // keeps its arguments under the new name, for example MAX(price) renamed
                        // to MIN(price).
                        expressionList = new ExpressionList(expressionFunctionList.getExpressions());
                    }

                    customFunction.setParameters(expressionList);
                    if (expression != null) {
                        // The function name is the expression's SQL text.
                        customFunction.setName(expression.toString());
                        SelectExpressionItem customSelectItem = new SelectExpressionItem(customFunction);
                        // The custom function row replaces the old row at the same position.
                        replaceSelectItem(selectItem, customSelectItem);

                        if (plainSelect != null) {
                            GroupByElement groupBy = plainSelect.getGroupBy();
                            if (groupBy != null) {
                                // The old item is passed, so the expression now inside the
                                // function is no longer listed in GROUP BY.
                                VQBUtils.removeExpressionFromGrouping(plainSelect, (SelectExpressionItem) selectItem, groupBy);
                            }
                        }
                    }
                }
                return true;
            }

            @Override
            protected boolean canEdit(Object element) {
                if (element instanceof SelectExpressionItem) {
                    Expression expression = ((SelectExpressionItem) element).getExpression();
                    if (expression instanceof Function) {
                        // All-columns functions such as COUNT(*) cannot be edited here, while
                        // functions with arguments can.
                        return !VQBUtils.isAllColumns((Function) expression);
                    }
                }
                // Plain expression rows are editable. Star rows are not, because they have no
                // single expression to wrap.
                return !(element instanceof AllColumns) && !(element instanceof AllTableColumns);
            }
        };
        // Non-function rows and star rows show an empty string rather than null.
        columnsController.addColumn(VQBMessages.editor_panel_select_items_columns_function_name, VQBMessages.editor_panel_select_items_columns_function_description, SWT.LEFT, true, true, element -> {
            SelectItem selectItem = (SelectItem) element;
            if (selectItem instanceof SelectExpressionItem) {
                Expression expression = ((SelectExpressionItem) selectItem).getExpression();
                if (expression instanceof Function) {
                    return ((Function) expression).getName();
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }, groupingExpressionEditSupport);
    }

    ////////////////////////////////////////////////////////////////////////
    // Panel actions

    @Override
    protected DBIcon getDefaultIcon() {
        return DBIcon.TREE_COLUMN;
    }

    @Override
    protected void fillPanelContributions(IContributionManager contributionManager) {
        // The inherited contributions are added first, so the actions below follow them in the
        // toolbar.
        super.fillPanelContributions(contributionManager);

        // Adds a new row right after the selected one, or at the end when nothing is selected.
        contributionManager.add(new Action(VQBMessages.editor_panel_select_items_action_add_column, DBeaverIcons.getImageDescriptor(UIIcon.ROW_ADD)) {
            @Override
            public void run() {
                PlainSelect plainSelect = getPlainSelect();
                if (plainSelect != null) {
                    List<SelectItem> selectItems = plainSelect.getSelectItems();
                    // A select without a list gets an empty one attached first, so the insertion
                    // below has a list to write into.
                    if (selectItems == null) {
                        selectItems = new ArrayList<>();
                        plainSelect.setSelectItems(selectItems);
                    }
                    // Add after selected row
                    SelectItem selectedItem = getSelectedElement();
                    // The literal 1 is a valid placeholder expression that the user then edits in
                    // the expression cell.
                    SelectExpressionItem newElement = new SelectExpressionItem(new LongValue(1));
                    if (selectedItem != null) {
                        // If the selected item is not in the list, indexOf gives -1 and the new
                        // row goes to index 0.
                        selectItems.add(selectItems.indexOf(selectedItem) + 1, newElement);
                    } else {
                        selectItems.add(newElement);
                    }

                    addNewElement(newElement, 1);
                }
            }
        });
        contributionManager.add(new Action(VQBMessages.editor_panel_select_items_action_remove, DBeaverIcons.getImageDescriptor(UIIcon.ROW_DELETE)) {
            @Override
            public void run() {
                PlainSelect plainSelect = getPlainSelect();
                // Without a plain select there is no list to remove from, so only an error is
                // logged.
                if (plainSelect == null) {
                    log.error("No plain select. Cannot remove condition.");
                    return;
                }
                // Does nothing when no row is selected. isEnabled below normally keeps the action
                // disabled then.
                SelectItem selectedExpression = getSelectedElement();
                if (selectedExpression != null) {
                    GroupByElement groupBy = plainSelect.getGroupBy();

                    List<SelectItem> selectItems = plainSelect.getSelectItems();

                    // The item is removed from the select list before its expression is dropped
                    // from grouping. A removed star item has no expression to drop.
                    selectItems.remove(selectedExpression);

                    // Star items are not expression items, so only expression items are passed to
                    // the grouping cleanup.
                    if (groupBy != null && selectedExpression instanceof SelectExpressionItem) {
                        VQBUtils.removeExpressionFromGrouping(plainSelect, (SelectExpressionItem) selectedExpression, groupBy);
                    }
                    // Refreshes only after a removal has been attempted.
                    refreshDiagramAndStatement();
                }
            }

            @Override
            public boolean isEnabled() {
                // Enabled only while a row is selected.
                return getSelectedElement() != null;
            }
        });
        contributionManager.add(new Separator());
        // Moves the selected row one place up. isEnabled keeps the first row from moving, so the
        // shifted index never drops below zero.
        contributionManager.add(new Action(VQBMessages.editor_panel_select_items_action_move_up, DBeaverIcons.getImageDescriptor(UIIcon.ARROW_UP)) {
            @Override
            public void run() {
                moveElementTo(-1);
            }

            @Override
            public boolean isEnabled() {
                // Enabled only when a plain select with a list exists and the selected row is past
                // index 0.
                PlainSelect plainSelect = getPlainSelect();
                SelectItem selectedElement = getSelectedElement();
                return plainSelect != null && plainSelect.getSelectItems() != null && selectedElement != null && plainSelect.getSelectItems().indexOf(selectedElement) > 0;
            }
        });
        // Moves the selected row one place down. isEnabled stops the last row, so the insert index
        // stays within the list.
        contributionManager.add(new Action(VQBMessages.editor_panel_select_items_action_move_down, DBeaverIcons.getImageDescriptor(UIIcon.ARROW_DOWN)) {
            @Override
            public void run() {
                moveElementTo(1);
            }

            @Override
            public boolean isEnabled() {
                PlainSelect plainSelect = getPlainSelect();
                SelectItem selectedElement = getSelectedElement();
                // Enabled only while the selected row's index is below the last index, which is
                // size minus one.
                return plainSelect != null && plainSelect.getSelectItems() != null && selectedElement != null && plainSelect.getSelectItems().indexOf(selectedElement) < plainSelect.getSelectItems().size() - 1;
            }
        });
    }

    /**
     * Removes the row and inserts it again at its old index plus the shift. The index is taken
     * before removal, so for [a, b, c] moving a by +1 gives [b, a, c], and moving c by -1 gives
     * [a, c, b].
     */
    protected void moveElementTo(int shift) {
        SelectItem selectedElement = getSelectedElement();
        if (selectedElement != null) {
            PlainSelect plainSelect = getPlainSelect();
            List<SelectItem> selectItems = plainSelect.getSelectItems();
            if (selectItems != null) {
                // The index must be read before remove, because removal shifts the indexes of
                // later items.
                int oldIndex = selectItems.indexOf(selectedElement);
                if (selectItems.remove(selectedElement)) {
                    // A shift that leaves the range of the shortened list makes add throw
                    // IndexOutOfBoundsException, so callers rely on the isEnabled checks.
                    selectItems.add(oldIndex + shift, selectedElement);
                    // Refreshes the actions because the moved row's new position changes whether
                    // up and down are enabled.
                    presentation.getQueryPanel().refreshActions();
                    refreshDiagramAndStatement();
                }
            }
        }
    }

    @Override
    protected boolean supportsElementsMove() {
        return true;
    }

    /**
     * Moves the source row to the destination row's index, which is read before the source is
     * removed.
     */
    @Override
    protected void moveElementTo(SelectItem srcElement, SelectItem dstElement) {
        List<SelectItem> selectItems = getPlainSelect().getSelectItems();
        if (selectItems != null) {
            // Because the index is read first, a downward move lands after the destination and an
            // upward move lands before it. For example, [a, b, c] moving a to c gives [b, c, a],
            // and moving c to a gives [c, a, b].
            int newIndex = selectItems.indexOf(dstElement);
            if (selectItems.remove(srcElement)) {
                selectItems.add(newIndex, srcElement);
                // Refreshes actions and then the diagram and statement, as the one-step move does.
                presentation.getQueryPanel().refreshActions();
                refreshDiagramAndStatement();
            }
        }
    }

    /**
     * The toggled item is skipped by comparing SQL text, so any other item with identical text is
     * skipped too. Star items are skipped as well.
     */
    private void selectItemsAggregation(PlainSelect plainSelect, Object element) {
        List<SelectItem> selectItemsList = plainSelect.getSelectItems();
        GroupByElement groupBy = plainSelect.getGroupBy();
        for (SelectItem sItem : selectItemsList) {

            // Star rows are skipped because they have no expression to wrap in an aggregate.
            if (!(sItem instanceof SelectExpressionItem) || sItem.toString().equals(element.toString())) {
                continue;
            }

            SelectExpressionItem selectExpressionItem = (SelectExpressionItem) sItem;
            Expression expression = selectExpressionItem.getExpression();

            // Without a GROUP BY, every remaining plain expression gets a default aggregate, and
            // existing functions are left as they are.
            if (groupBy == null) {
                if (!(expression instanceof Function)) {
                    VQBUtils.addDefaultAggregateFunction(selectExpressionItem);
                }
                continue;
            }

            // Is not aggregate function and not in group by
            if (!(expression instanceof Function)) {

                // With a GROUP BY, only plain expressions that are not already grouped get the
                // default aggregate, so grouped columns stay bare. For example, SELECT city, price
                // GROUP BY city wraps only price.
                List<Expression> groupingExpressions = groupBy.getGroupByExpressions();
                if (!isExpressionInGroupBy(groupingExpressions, expression)) {
                    VQBUtils.addDefaultAggregateFunction(selectExpressionItem);
                }
            }
        }

    }

    /**
     * Decides whether an expression already counts as grouped. An unqualified column matches any
     * grouping column with the same name whatever its table, so "id" matches "t.id", but a
     * qualified "t.id" matches only by exact SQL text. The text comparison is case-sensitive.
     */
    private boolean isExpressionInGroupBy(List<Expression> groupingExpressions, Expression expression) {
        if (expression instanceof Column) {
            Column column = (Column) expression;
            // The loose name match applies only when the column has no table qualifier.
            if (column.getTable() == null) {
                for (Expression expr : groupingExpressions) {
                    // Only Column grouping entries are matched by name. A function in GROUP BY
                    // never matches this way.
                    if (expr instanceof Column && ((Column) expr).getColumnName().equals(column.getColumnName())) {
                        return true;
                    }
                }
            }
        }
        // All other cases reach this text comparison: qualified columns, unqualified columns with
        // no name match, and non-column expressions such as UPPER(name).
        return groupingExpressions.stream().anyMatch(e -> e.toString().equals(expression.toString()));
    }

    /**
     * Replaces a function row with its bare argument at the same position. The new item carries no
     * alias, so [a, SUM(price)] becomes [a, price].
     */
    private void replaceFunctionToSelectItem(List<SelectItem> selectItems, Expression functionExpression, SelectExpressionItem element) {
        SelectExpressionItem newItem = new SelectExpressionItem(functionExpression);
        // The element must be in the list. Otherwise indexOf gives -1 and the add below throws
        // IndexOutOfBoundsException.
        int index = selectItems.indexOf(element);
        selectItems.remove(element);
        selectItems.add(index, newItem);
    }

    private void addExpressionInGroupBy(Expression expression, GroupByElement groupBy) {
        List<Expression> groupByExpressions = groupBy.getGroupByExpressions();
        // Adding is skipped when the expression already counts as grouped, including the
        // unqualified-name match, so adding id while t.id is grouped changes nothing.
        if (!isExpressionInGroupBy(groupByExpressions, expression)) {
            groupBy.addGroupByExpression(expression);
        }
    }
}
