/*
 * Rewrites one parsed plain SELECT so that column references to a given table are tied to that
 * table and its new alias. The FROM item goes to a FromItemAliasVisitor that is given this
 * visitor, the table and the alias. Every other clause is handled by passing each of its
 * expressions to VQBUtils.updateTableAlias, which swaps the table on matching columns in place.
 */
package com.renritor.ee.vqb;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectVisitorAdapter;

import org.jkiss.utils.CommonUtils;

/**
 * Alias updater
 */
class AliasUpdateVisitor extends SelectVisitorAdapter {
    /**
     * The Table object that matching columns are re-pointed to; updateTableAlias compares against
     * it by identity and by equalTables.
     */
    private final Table changingTable;
    private final Alias alias;

    AliasUpdateVisitor(Table table, Alias alias) {
        this.changingTable = table;
        this.alias = alias;
    }

    @Override
    public void visit(PlainSelect plainSelect) {
        if (plainSelect.getFromItem() != null) {
            plainSelect.getFromItem().accept(new FromItemAliasVisitor(this, changingTable, alias));
        }
        if (plainSelect.getJoins() != null) {
            for (Join join : plainSelect.getJoins()) {
                // Joins without ON, such as comma joins, yield null and are skipped.
                if (VQBUtils.getJoinOnExpression(join) != null) {
                    VQBUtils.updateTableAlias(VQBUtils.getJoinOnExpression(join), changingTable, alias);
                }
            }
        }
        if (plainSelect.getSelectItems() != null) {
            for (SelectItem item : plainSelect.getSelectItems()) {
                // Only expression items can hold column references; *, for example, is left as is.
                if (item instanceof SelectExpressionItem) {
                    VQBUtils.updateTableAlias(((SelectExpressionItem) item).getExpression(), changingTable, alias);
                }
            }
        }
        if (plainSelect.getWhere() != null) {
            VQBUtils.updateTableAlias(plainSelect.getWhere(), changingTable, alias);
        }
        if (plainSelect.getHaving() != null) {
            VQBUtils.updateTableAlias(plainSelect.getHaving(), changingTable, alias);
        }

        if (plainSelect.getGroupBy() != null) {
            // safeList lets a GROUP BY with a null expression list pass through as empty.
            for (Expression item : CommonUtils.safeList(plainSelect.getGroupBy().getGroupByExpressions())) {
                VQBUtils.updateTableAlias(item, changingTable, alias);
            }
        }

        if (plainSelect.getOrderByElements() != null) {
            for (OrderByElement item : plainSelect.getOrderByElements()) {
                if (item.getExpression() != null) {
                    VQBUtils.updateTableAlias(item.getExpression(), changingTable, alias);
                }
            }
        }
    }
}
