/*
 * Panel for the GROUP BY clause, where each row is a grouping expression itself, so getExpression
 * is the identity. It adds a position column and then the inherited expression column. Root rows
 * come from the GROUP BY expression list.
 */
package com.renritor.ee.vqb.ui.editor.panel;

import com.renritor.ee.vqb.ui.editor.VQBEditorPresentation;

import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;

import org.eclipse.swt.SWT;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.controls.ViewerColumnController;

class VQBPanelQueryGroupBy extends VQBPanelQueryExpression<Expression> {

	protected VQBPanelQueryGroupBy(VQBEditorPresentation editorPresentation) {
		super(editorPresentation);
	}

	@Override
	protected void fillColumns(ViewerColumnController<Object, Expression> columnsController) {
		columnsController.addColumn("#", "Grouping item position", SWT.LEFT, true, false,
				selectItem -> {
					// The position is worked out again for each label from the current parsed
					// query, not cached with the row.
					SelectBody statement = getQueryInfo().getParsedQuery().getSelectBody();
					if (statement instanceof PlainSelect) {
					    PlainSelect plainSelect = (PlainSelect) statement;
						GroupByElement groupBy = plainSelect.getGroupBy();
						if (groupBy != null) {
							ExpressionList groupings = groupBy.getGroupByExpressionList();
							// indexOf gives a zero-based index, so the +1 makes it 1-based. For
							// GROUP BY a, b the row b shows "2". An expression not found at the
							// top level gives -1 and shows "0".
							return String.valueOf(groupings.getExpressions().indexOf(selectItem) + 1);
						}
					}
					return null;
				}, null);
		// The super call comes after the position column so that "#" is the first column.
		super.fillColumns(columnsController);
	}

	@Override
	protected Expression getExpression(Expression element) {
		return element;
	}

	@Override
	protected List<Expression> extractRootItems(PlainSelect select) {
		GroupByElement groupBy = select.getGroupBy();
		if (groupBy != null) {
			// With no GROUP BY clause the method returns null, and the base provider shows no
			// rows.
			return groupBy.getGroupByExpressions();
		}
		return null;
	}

	@Override
	protected DBIcon getDefaultIcon() {
		return UIIcon.SORT;
	}

}
