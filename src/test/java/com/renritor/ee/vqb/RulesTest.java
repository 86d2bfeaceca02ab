/*
 * Tests pinning the statement rewrites the builder relies on: join-kind mapping, ungrouping
 * removed select items, alias renaming, removing a table, where a new plain join is placed, and
 * flattening WHERE conditions. Some tests work on statements parsed directly with JSqlParser and
 * call VQBUtils. The others set the editor text, open the builder through VQBTestSupport, run a
 * diagram command or read the query info, and then compare the regenerated query once background
 * jobs have finished.
 */
package com.renritor.ee.vqb;

import com.renritor.ee.vqb.internal.ui.VQBUIActivator;
import com.renritor.ee.vqb.ui.builder.VQBQueryInfo;
import com.renritor.ee.vqb.ui.model.VQBJoinType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;

import org.eclipse.draw2d.geometry.Point;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.ui.part.DiagramPart;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCTable;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The statement rules the diagram and panel jobs rest on.
 */
class RulesTest extends VQBTestSupport {

    /**
     * The casts assume a plain SELECT; a UNION or a non-SELECT statement would throw
     * ClassCastException here.
     */
    private static PlainSelect parse(String sql) throws Exception {
        return (PlainSelect) ((Select) CCJSqlParserUtil.parse(sql)).getSelectBody();
    }

    @Test
    void joinTypesRoundTripThroughJoinFlags() throws Exception {
        // Every constant must survive both setJoinType followed by getByJoin, and getName followed
        // by getByName.
        for (VQBJoinType type : VQBJoinType.values()) {
            Join join = new Join();
            type.setJoinType(join);
            assertEquals(type, VQBJoinType.getByJoin(join));
            assertEquals(type, VQBJoinType.getByName(type.getName()));
        }
        // The comma-listed table b comes back as a SIMPLE join. The bare JOIN with ON has no kind
        // flag, so it maps to INNER.
        List<VQBJoinType> parsed = parse("SELECT * FROM a, b JOIN c ON 1 = 1 LEFT OUTER JOIN d ON 1 = 1 RIGHT JOIN e ON 1 = 1"
            + " FULL JOIN f ON 1 = 1 CROSS JOIN g NATURAL JOIN h").getJoins().stream().map(VQBJoinType::getByJoin).collect(Collectors.toList());
        assertEquals(List.of(VQBJoinType.SIMPLE, VQBJoinType.INNER, VQBJoinType.LEFT, VQBJoinType.RIGHT,
            VQBJoinType.FULL_OUTER, VQBJoinType.CROSS, VQBJoinType.NATURAL), parsed);
    }

    @Test
    void removingGroupedExpressionCountsOrUngroups() throws Exception {
        PlainSelect select = parse("SELECT a, t.b, SUM(c), COUNT(*), NOW() FROM t GROUP BY a, t.b");
        // Other group columns remain, so a is removed from GROUP BY and its select item becomes
        // COUNT(a). The aggregates and NOW() are left as they are.
        VQBUtils.removeExpressionFromGrouping(select, (SelectExpressionItem) select.getSelectItems().get(0), select.getGroupBy());
        assertEquals("SELECT COUNT(a), t.b, SUM(c), COUNT(*), NOW() FROM t GROUP BY t.b", select.toString());
        // t.b was the last grouped column, so GROUP BY disappears and the items are ungrouped:
        // COUNT(a) goes back to a, SUM(c) becomes c, COUNT(*) is dropped, and NOW() stays.
        VQBUtils.removeExpressionFromGrouping(select, (SelectExpressionItem) select.getSelectItems().get(1), select.getGroupBy());
        assertEquals("SELECT a, t.b, c, NOW() FROM t", select.toString());
        // UPPER(b) is grouped but is not a select item, so GROUP BY survives removing a, and a is
        // counted instead.
        select = parse("SELECT a, NOW() FROM t GROUP BY UPPER(b), a");
        VQBUtils.removeExpressionFromGrouping(select, (SelectExpressionItem) select.getSelectItems().get(0), select.getGroupBy());
        // NOW() is taken out of the select list before the call, and the expected text shows that
        // the grouping is left unchanged.
        VQBUtils.removeExpressionFromGrouping(select, (SelectExpressionItem) select.getSelectItems().remove(1), select.getGroupBy());
        assertEquals("SELECT COUNT(a) FROM t GROUP BY UPPER(b)", select.toString());
    }

    @Test
    void aliasRenameReachesEveryClause() throws Exception {
        Select statement = (Select) CCJSqlParserUtil.parse("SELECT c.name, COUNT(*) FROM customers c JOIN orders o ON o.customer_id = c.id"
            + " WHERE c.id > 1 GROUP BY c.name HAVING MAX(c.id) > 1 ORDER BY c.name");
        // updateTableAlias must rewrite only the qualifiers that name the customers table. It
        // reaches the select list, ON, WHERE, GROUP BY, the aggregate inside HAVING and ORDER BY,
        // while o.customer_id keeps its own alias.
        VQBQueryInfo queryInfo = new VQBQueryInfo(null, new SQLQuery(null, statement.toString()), statement);
        Table customers = (Table) queryInfo.getPlainSelect().getFromItem();
        VQBUtils.updateTableAlias(queryInfo, customers, new Alias("cu", false));
        assertEquals("SELECT cu.name, COUNT(*) FROM customers cu JOIN orders o ON o.customer_id = cu.id"
            + " WHERE cu.id > 1 GROUP BY cu.name HAVING MAX(cu.id) > 1 ORDER BY cu.name", statement.toString());
    }

    @Test
    void removedTableLeavesEveryClause() {
        // Deleting the second entity part, which the expected text shows is customers, must drop
        // its JOIN, its select column, its WHERE conjunct and GROUP BY item, the whole HAVING and
        // its ORDER BY item. The remaining two WHERE conjuncts are still joined with AND.
        editor.getDocument().set("SELECT o.id, c.name, COUNT(o.total) FROM orders o JOIN customers c ON o.customer_id = c.id"
            + " WHERE c.name = 'x' AND o.total > 1 AND o.id > 0 GROUP BY o.id, c.name HAVING c.id > 1 ORDER BY c.name, o.id;");
        openBuilder("SELECT");
        DiagramPart diagramPart = builder().getDiagramPart();
        builder().getCommandStack().execute(diagramPart.createEntityDeleteCommand(diagramPart.getEntityParts().get(1)));
        waitForJobs();
        assertQuery("SELECT o.id, COUNT(o.total) FROM orders o WHERE o.total > 1 AND o.id > 0 GROUP BY o.id ORDER BY o.id");
    }

    @Test
    void plainJoinGoesBeforeFirstJoinThatReferencesItsTable() {
        // Both preferences are turned off, so the added table brings no ON condition of its own
        // and is written unqualified, as the expected text shows. They are set back to true in
        // finally so that later tests do not inherit false.
        List<String> preferences = List.of(VQBConstants.PREF_AUTO_CREATE_JOINS, VQBConstants.PREF_USE_FQ_NAMES);
        preferences.forEach(name -> VQBUIActivator.getDefault().getPreferences().setValue(name, false));
        try {
            // The last ON already uses alias c before any customers table is in the query. The
            // added table must become a plain JOIN placed just before that join rather than at the
            // end.
            editor.getDocument().set("SELECT * FROM products p JOIN order_items oi ON p.id = oi.product_id JOIN orders o ON c.id = o.customer_id;");
            openBuilder("SELECT");
            JDBCTable customers = (JDBCTable) dataSource.getDefaultSchema().getChild(new VoidProgressMonitor(), "customers");
            builder().getCommandStack().execute(builder().getDiagramPart().createEntityAddCommand(List.of(new ERDEntity(customers)), new Point(0, 0)));
            waitForJobs();
            assertQuery("SELECT * FROM products p JOIN order_items oi ON p.id = oi.product_id JOIN customers c JOIN orders o ON c.id = o.customer_id");
        } finally {
            preferences.forEach(name -> VQBUIActivator.getDefault().getPreferences().setValue(name, true));
        }
    }

    @Test
    void nestedConditionsFlattenAndSkipJoinConditions() throws Exception {
        // The equality linking the two FROM tables is skipped, and the parenthesised OR counts as
        // one condition. Collecting from the inner OR yields its three alternatives.
        editor.getDocument().set("SELECT * FROM orders o, customers c WHERE o.customer_id = c.id AND o.total > 1 AND (o.id = 1 OR o.id = 2 OR o.id = 3);");
        openBuilder("SELECT");
        Expression where = builder().getQueryInfo().getPlainSelect().getWhere();
        List<Expression> conditions = new ArrayList<>();
        VQBUtils.collectNestedConditions(builder().getQueryInfo(), conditions, where, where);
        assertEquals(List.of("o.total > 1", "(o.id = 1 OR o.id = 2 OR o.id = 3)"), conditions.stream().map(Object::toString).collect(Collectors.toList()));
        Expression or = ((net.sf.jsqlparser.expression.Parenthesis) conditions.get(1)).getExpression();
        conditions.clear();
        VQBUtils.collectNestedConditions(builder().getQueryInfo(), conditions, or, or);
        assertEquals(3, conditions.size());

        // Leaving the builder makes the next openBuilder parse the new text.
        editor.switchPresentation(null);
        editor.getDocument().set("SELECT * FROM orders o, customers c WHERE o.customer_id = c.id OR o.total > 1;");
        openBuilder("SELECT");
        where = builder().getQueryInfo().getPlainSelect().getWhere();
        conditions.clear();
        VQBUtils.collectNestedConditions(builder().getQueryInfo(), conditions, where, where);
        // Two results show that the linking equality is collected when it is an operand of OR.
        assertEquals(2, conditions.size());
    }
}
