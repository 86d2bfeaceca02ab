/*
 * Base of the tabs that edit one condition clause (such as WHERE) as a tree of conditions. A row
 * is edited as SQL text and replaced in place; the tool bar adds a condition (AND-ed to the
 * clause) and removes the selected one, whose sibling then takes its parent's place.
 */
package com.renritor.ee.vqb.ui.editor.panel;

import com.renritor.ee.vqb.internal.ui.VQBMessages;
import com.renritor.ee.vqb.ui.editor.VQBEditorPresentation;

import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;

/**
 * Each row is itself a condition node of the clause's parsed tree, so rows are matched to tree
 * positions by identity; subclasses give the clause through extractRootItems and store a new root
 * through updateExpression.
 */
abstract class VQBPanelQueryCondition extends VQBPanelQueryExpression<Expression> {

    protected VQBPanelQueryCondition(VQBEditorPresentation presentation) {
        super(presentation);
    }

    /**
     * Sets the clause's root condition; removeCondition passes null to drop the whole clause.
     */
    protected abstract void updateExpression(PlainSelect plainSelect, Expression expr);

    /**
     * The clause's root condition, the single root row.
     */
    private Expression getRootCondition(PlainSelect plainSelect) {
        List<Expression> rootItems = extractRootItems(plainSelect);
        // A null or empty root list means the clause is absent, and the methods below treat a null
        // root as no clause.
        return rootItems == null || rootItems.isEmpty() ? null : rootItems.get(0);
    }

    @Override
    protected Expression getExpression(Expression element) {
        // The row is its own expression, so an edit replaces the very node the row shows.
        return element;
    }

    @Override
    protected EditingSupport makeExpressionEditSupport() {
        return new ExpressionEditingSupport<Expression>() {
            @Override
            protected CellEditor getCellEditor(Object element) {
                return new TextCellEditor(elementViewer.getTree());
            }

            @Override
            protected boolean updateElementExpression(Expression parent, Expression element, Expression expression) {
                PlainSelect plainSelect = getPlainSelect();
                // Blank text gives a null expression, which is refused here, so clearing a row's
                // text leaves the condition unchanged; rows are removed with the remove action
                // instead.
                return plainSelect != null && expression != null && replaceCondition(plainSelect, element, expression);
            }
        };
    }

    @Override
    protected void fillPanelContributions(IContributionManager contributionManager) {
        super.fillPanelContributions(contributionManager);
        contributionManager.add(new Action(VQBMessages.editor_panel_condition_action_add_column, DBeaverIcons.getImageDescriptor(UIIcon.ROW_ADD)) {
            @Override
            public void run() {
                PlainSelect plainSelect = getPlainSelect();
                if (plainSelect == null) {
                    DBWorkbench.getPlatformUI().showError(VQBMessages.query_builder_add_condition_error_title, VQBMessages.query_builder_no_plain_select);
                    return;
                }
                // The new condition is 1 = 1, AND-ed to the clause, and opened for editing.
                Expression condition = new EqualsTo(new LongValue(1), new LongValue(1));
                Expression root = getRootCondition(plainSelect);
                // For example, with WHERE a = 1 the root becomes a = 1 AND 1 = 1; with no WHERE
                // clause it is 1 = 1 alone.
                updateExpression(plainSelect, root == null ? condition : new AndExpression(root, condition));
                // Column 0 opens straight away so the placeholder can be typed over; the selected
                // row is the new 1 = 1 node, not the AND around it.
                addNewElement(condition, 0);
            }
        });
        contributionManager.add(new Action(VQBMessages.editor_panel_condition_action_remove, DBeaverIcons.getImageDescriptor(UIIcon.ROW_DELETE)) {
            @Override
            public void run() {
                PlainSelect plainSelect = getPlainSelect();
                Expression condition = getSelectedElement();
                if (plainSelect == null || condition == null) {
                    return;
                }
                // False only when the condition cannot be found under the clause's root.
                if (!removeCondition(plainSelect, condition)) {
                    DBWorkbench.getPlatformUI().showError(VQBMessages.query_builder_remove_condition_error_title, VQBMessages.query_builder_remove_condition_error);
                    return;
                }
                refreshDiagramAndStatement();
            }

            @Override
            public boolean isEnabled() {
                return getSelectedElement() != null;
            }
        });
    }

    /**
     * A condition wrapped in parentheses or NOT goes with its wrapper. The root goes with the
     * whole clause; otherwise the other side of its AND / OR takes the parent's place.
     */
    private boolean removeCondition(PlainSelect plainSelect, Expression condition) {
        Expression root = getRootCondition(plainSelect);
        Expression parent = findParent(root, condition);
        // Climbs out of wrappers. With WHERE a = 1 AND NOT (b = 2), removing b = 2 climbs to the
        // parentheses, then to the NOT; the AND is its parent, so a = 1 replaces the AND, which is
        // the root, and the clause becomes a = 1.
        while (parent instanceof Parenthesis || parent instanceof NotExpression) {
            condition = parent;
            parent = findParent(root, condition);
        }
        if (condition == root) {
            updateExpression(plainSelect, null);
            return true;
        }
        if (parent instanceof BinaryExpression binary) {
            Expression sibling = binary.getLeftExpression() == condition ? binary.getRightExpression() : binary.getLeftExpression();
            return replaceCondition(plainSelect, binary, sibling);
        }
        return false;
    }

    /**
     * Matches by identity and changes the parsed tree in place; replacing the root goes through
     * updateExpression because no node holds it.
     */
    private boolean replaceCondition(PlainSelect plainSelect, Expression condition, Expression replaceWith) {
        Expression root = getRootCondition(plainSelect);
        if (condition == root) {
            updateExpression(plainSelect, replaceWith);
            return true;
        }
        Expression parent = findParent(root, condition);
        if (parent instanceof BinaryExpression binary) {
            if (binary.getLeftExpression() == condition) {
                binary.setLeftExpression(replaceWith);
            } else {
                binary.setRightExpression(replaceWith);
            }
        } else if (parent instanceof Parenthesis parenthesis) {
            parenthesis.setExpression(replaceWith);
        } else if (parent instanceof NotExpression not) {
            not.setExpression(replaceWith);
        } else {
            // The condition is not found under the root, so nothing changes.
            return false;
        }
        return true;
    }

    /**
     * The AND / OR, parentheses or NOT directly holding the condition, or null.
     */
    private static Expression findParent(Expression root, Expression condition) {
        // A one-element array, because the anonymous visitor can only write to an effectively
        // final local.
        Expression[] parent = new Expression[1];
        if (root != null) {
            root.accept(new ExpressionVisitorAdapter() {
                @Override
                protected void visitBinaryExpression(BinaryExpression expr) {
                    if (expr.getLeftExpression() == condition || expr.getRightExpression() == condition) {
                        parent[0] = expr;
                    }
                    // Each override still calls super, so the walk goes on through the whole tree
                    // even after a match.
                    super.visitBinaryExpression(expr);
                }

                @Override
                public void visit(Parenthesis parenthesis) {
                    if (parenthesis.getExpression() == condition) {
                        parent[0] = parenthesis;
                    }
                    super.visit(parenthesis);
                }

                @Override
                public void visit(NotExpression notExpr) {
                    if (notExpr.getExpression() == condition) {
                        parent[0] = notExpr;
                    }
                    super.visit(notExpr);
                }
            });
        }
        return parent[0];
    }
}
