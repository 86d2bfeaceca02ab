/*
 * The query the builder edits: the SQL editor's query, its parsed SELECT and the execution context
 * it runs in. WHERE conditions that the diagram shows as joins are marked excluded, so the
 * condition panels leave them out. refreshStatement writes the parsed statement back into the
 * query text.
 */
package com.renritor.ee.vqb.ui.builder;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.model.sql.format.SQLFormatUtils;

public class VQBQueryInfo {

    private final DBCExecutionContext executionContext;
    private final SQLQuery query;
    private final Select parsedQuery;
    /**
     * Compared by identity: two equal conditions in different places are different rows.
     */
    private final Set<Expression> excludedConditions = Collections.newSetFromMap(new IdentityHashMap<>());

    public VQBQueryInfo(DBCExecutionContext executionContext, SQLQuery query, Select parsedQuery) {
        this.executionContext = executionContext;
        this.query = query;
        this.parsedQuery = parsedQuery;
    }

    public DBCExecutionContext getExecutionContext() {
        return executionContext;
    }

    public SQLQuery getQuery() {
        return query;
    }

    public Select getParsedQuery() {
        return parsedQuery;
    }

    /**
     * Null when the statement body is not a plain select, for example a UNION.
     */
    public PlainSelect getPlainSelect() {
        return parsedQuery.getSelectBody() instanceof PlainSelect ? (PlainSelect) parsedQuery.getSelectBody() : null;
    }

    public boolean isConditionExcluded(Expression expression) {
        return excludedConditions.contains(expression);
    }

    public void excludeWhereCondition(Expression expression) {
        excludedConditions.add(expression);
    }

    /**
     * Regenerates the query text from the parsed statement, formatted for the query's data source
     * when asked and when there is one.
     */
    public void refreshStatement(boolean format) {
        String text = parsedQuery.toString();
        if (format && query.getDataSource() != null) {
            text = SQLFormatUtils.formatSQL(query.getDataSource(), text);
        }
        query.setText(text);
    }
}
