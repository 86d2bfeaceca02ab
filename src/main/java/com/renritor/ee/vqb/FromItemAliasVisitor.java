package com.renritor.ee.vqb;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItemVisitorAdapter;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;

/**
 * Carries an alias change into a FROM item: nested selects are walked by the select visitor,
 * nested joins have their ON expressions updated. A plain table needs nothing here, the changing
 * table gets its alias from the caller.
 */
class FromItemAliasVisitor extends FromItemVisitorAdapter {
    private final AliasUpdateVisitor selectVisitor;
    private final Table changingTable;
    private final Alias alias;

    FromItemAliasVisitor(AliasUpdateVisitor selectVisitor, Table table, Alias alias) {
        this.selectVisitor = selectVisitor;
        this.changingTable = table;
        this.alias = alias;
    }

    @Override
    public void visit(SubSelect subSelect) {
        if (subSelect.getSelectBody() != null) {
            subSelect.getSelectBody().accept(selectVisitor);
        }
    }

    @Override
    public void visit(SubJoin subjoin) {
        subjoin.getLeft().accept(this);
        for (Join join : subjoin.getJoinList()) {
            join.getRightItem().accept(this);
            if (VQBUtils.getJoinOnExpression(join) != null) {
                VQBUtils.updateTableAlias(VQBUtils.getJoinOnExpression(join), changingTable, alias);
            }
        }
    }
}
