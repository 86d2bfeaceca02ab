/*
 * Exposes the WHERE condition of the current select both as one tree root and as editable text.
 * The text view shows the condition run through the data source's SQL formatter. Edited text is
 * parsed back as a condition and stored with setWhere, and then the query text is regenerated from
 * the statement. Blank text removes the WHERE clause.
 */
package com.renritor.ee.vqb.ui.editor.panel;

import com.renritor.ee.vqb.ui.editor.VQBEditorPresentation;

import java.util.Collections;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.sql.format.SQLFormatUtils;
import org.jkiss.utils.CommonUtils;

class VQBPanelQueryWhere extends VQBPanelQueryCondition {

    protected VQBPanelQueryWhere(VQBEditorPresentation presentation) {
        super(presentation);
    }

    @Override
    protected void updateExpression(PlainSelect plainSelect, Expression expr) {
        plainSelect.setWhere(expr);
    }

    @Override
    protected List<Expression> extractRootItems(PlainSelect inputElement) {
        // With no WHERE clause, null is returned, not an empty list.
        if (inputElement.getWhere() == null) {
            return null;
        }
        // The whole condition tree is a single root. The singleton list is immutable, so roots
        // cannot be added to it.
        return Collections.singletonList(inputElement.getWhere());
    }

    @Override
    protected boolean supportsTextView() {
        return true;
    }

    @Override
    protected String getEditorText() {
        PlainSelect plainSelect = getPlainSelect();
        if (plainSelect != null) {
            Expression where = plainSelect.getWhere();
            if (where != null) {
                String sql = where.toString();
                DBPDataSource dataSource = presentation.getVQBEditor().getDataSource();
                // Without a data source there is no dialect to format with, so the raw toString of
                // the expression is shown.
                return dataSource == null ? sql : SQLFormatUtils.formatSQL(dataSource, sql);
            }
        }
        return "";
    }

    @Override
    protected void updateQueryFromElementsText(String text) throws DBException {
        PlainSelect plainSelect = getPlainSelect();
        if (plainSelect != null) {
            try {
                // Whitespace-only text clears the WHERE clause and does not reach the parser.
                if (CommonUtils.isEmptyTrimmed(text)) {
                    updateExpression(plainSelect, null);
                } else {
                    // parseCondExpression takes a bare condition such as "a = 1 AND b > 2", not a
                    // full statement.
                    Expression newExpression = CCJSqlParserUtil.parseCondExpression(text);
                    updateExpression(plainSelect, newExpression);
                }
                // Reached only after a successful update. On a parse error the query is left
                // unchanged, and the error reaches the caller wrapped in a DBException.
                refreshQueryTextFromStatement();
            } catch (JSQLParserException e) {
                throw new DBException("Bad expression", e);
            }
        }
    }
}
