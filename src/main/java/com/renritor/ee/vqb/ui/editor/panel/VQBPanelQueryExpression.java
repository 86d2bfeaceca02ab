/*
 * Base class for panels that show one clause of the parsed SELECT as an expression tree.
 * loadElements gives the viewer either the PlainSelect or an empty list. The content provider then
 * asks the subclass for the root items and walks down through compound expressions. Every node is
 * resolved to an Expression through getItemExpression, which calls the subclass's getExpression
 * for root items. The single text column labels compound nodes by their operator and every other
 * node by its SQL text.
 */
package com.renritor.ee.vqb.ui.editor.panel;

import com.renritor.ee.vqb.ui.editor.VQBEditorPresentation;
import com.renritor.ee.vqb.ui.builder.VQBQueryInfo;
import com.renritor.ee.vqb.VQBUtils;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.ui.controls.TreeContentProvider;
import org.jkiss.dbeaver.ui.controls.ViewerColumnController;

abstract class VQBPanelQueryExpression<ITEM> extends VQBPanelQueryElements<ITEM> {

	/**
	 * One shared empty array, returned for leaves and when the subclass reports no clause.
	 */
	public final Object[] EMPTY_CHILDREN = new Object[0];

	protected VQBPanelQueryExpression(VQBEditorPresentation editorPresentation) {
		super(editorPresentation);
	}

	@Override
	protected TreeContentProvider makeContentProvider() {
		return new ExpressionTreeContentProvider();
	}

	@Override
	protected void loadElements() {
		SelectBody statement = getQueryInfo().getParsedQuery().getSelectBody();
		if (statement instanceof PlainSelect) {
			elementViewer.setInput(statement);
		} else {
			// Any statement that is not a PlainSelect, including a null parse result, becomes an
			// empty list input instead of the statement.
			elementViewer.setInput(new ArrayList<>(0));
		}
		// The whole tree is expanded so nested conditions are visible without clicking.
		elementViewer.expandAll();
	}

	@Override
	protected void fillColumns(ViewerColumnController<Object, ITEM> columnsController) {
		columnsController.addColumn("Expression", "Compound Expression", SWT.LEFT, true, true,
				element -> {
					// A leading NOT is unwrapped so the compound test looks at the inner
					// expression. For example, a = 1 AND b = 2 is labelled by its operator text,
					// AND, and its operands appear as child rows.
					Expression expr = getItemExpression(element);
					boolean isNot = false;
					if (expr instanceof NotExpression) {
						isNot = true;
						expr = ((NotExpression) expr).getExpression();
					}
					if (VQBUtils.isCompoundExpression(expr)) {
						if (expr instanceof Parenthesis) {
							return "( ... )";
						} else if (expr instanceof BinaryExpression) {
							String stringExpression = ((BinaryExpression) expr).getStringExpression();
							return (isNot ? "NOT " : "") + stringExpression;
						}
					}
					return (isNot ? "NOT " : "") + expr;
				}, makeExpressionEditSupport());
	}

	/**
	 * Returning null leaves the expression column read-only; subclasses override this to enable
	 * editing.
	 */
	protected EditingSupport makeExpressionEditSupport() {
		return null;
	}

	/**
	 * Tree rows mix subclass root items and raw Expression children, so raw expressions pass
	 * through as they are and only other objects go to getExpression.
	 */
	protected Expression getItemExpression(Object element) {
		if (element instanceof Expression) {
			return (Expression) element;
		}
		return getExpression((ITEM) element);
	}

	protected abstract Expression getExpression(ITEM element);

	@Override
	protected DBIcon getDefaultIcon() {
		return DBIcon.TREE_FUNCTION;
	}


	///////////////////////////////////////////////////
	// Content provider

	protected class ExpressionTreeContentProvider extends TreeContentProvider {

		@Override
		public Object getParent(Object element) {
			return super.getParent(element);
		}

		///////////////////////////////////////////////////////////////
		// Nested elements

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof PlainSelect) {
				PlainSelect select = (PlainSelect) inputElement;
				// The subclass returns null when the clause is absent from the query.
				List<ITEM> exprList = extractRootItems(select);
				if (exprList == null) {
					return EMPTY_CHILDREN;
				}
				return exprList.toArray();
			}
			// Any other input is the empty list given when the query is not a plain select.
			return super.getElements(inputElement);
		}

		public Object[] getChildren(Object parentElement) {
			Expression expression = getItemExpression(parentElement);
			if (expression instanceof BinaryExpression) {
				BinaryExpression binaryExpression = (BinaryExpression) expression;
				List<Expression> nestedConditions = new ArrayList<>();
				VQBQueryInfo queryInfo = getQueryInfo();
				// The left side is collected before the right, so children appear in source order.
				// queryInfo is passed so VQBUtils can look at the query while collecting.
				VQBUtils.collectNestedConditions(queryInfo, nestedConditions, binaryExpression, binaryExpression.getLeftExpression());
				VQBUtils.collectNestedConditions(queryInfo, nestedConditions, binaryExpression, binaryExpression.getRightExpression());
				return nestedConditions.toArray();
			} else if (expression instanceof Parenthesis) {
				// Parentheses show the expression they enclose as their only child.
				return new Object[]{((Parenthesis) expression).getExpression()};
			}
			return EMPTY_CHILDREN;
		}

		public boolean hasChildren(Object element) {
			if (element instanceof PlainSelect) {
				return true;
			}
			Expression expression = getItemExpression(element);
			// getItemExpression runs first, but only elements that are Expression instances can
			// report children.
			return element instanceof Expression && VQBUtils.isCompoundExpression(expression);
		}
	}

	/**
	 * Supplies the top-level rows for the given select, or null when the clause is missing.
	 */
	protected abstract List<ITEM> extractRootItems(PlainSelect select);

}
