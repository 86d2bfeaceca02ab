/*
 * A diagram join between two query tables. Its conditions are pairs of source and target columns;
 * createStatementJoin and updateStatementJoin turn them into the ON expression of the statement's
 * JOIN (target table joined, conditions AND-ed), and the join keeps that JOIN as its user data.
 */
package com.renritor.ee.vqb.ui.model;

import com.renritor.ee.vqb.VQBUtils;

import java.util.Collections;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.statement.select.Join;

import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;

public class ERDJoin extends ERDAssociation {

    public ERDJoin(ERDEntity sourceEntity, ERDEntity targetEntity, boolean reflect) {
        super(sourceEntity, targetEntity, reflect);
    }

    public void addCondition(ERDEntityAttribute sourceAttribute, ERDEntityAttribute targetAttribute) {
        getSourceAttributes().add(sourceAttribute);
        getTargetAttributes().add(targetAttribute);
    }

    /**
     * A new JOIN of the target table on this join's conditions.
     */
    public Join createStatementJoin() {
        Join join = new Join();
        join.setRightItem(VQBUtils.getTableFromEntity(getTargetEntity()));
        updateStatementJoin(join);
        return join;
    }

    /**
     * Replaces the JOIN's ON with `source = target` for each condition, AND-ed, for example
     * `o.customer_id = c.id`, and binds this join to it.
     */
    public void updateStatementJoin(Join join) {
        Expression onExpression = null;
        List<ERDEntityAttribute> sourceAttributes = getSourceAttributes();
        for (int i = 0; i < sourceAttributes.size(); i++) {
            EqualsTo condition = new EqualsTo(
                makeColumnExpression(sourceAttributes.get(i)),
                makeColumnExpression(getTargetAttributes().get(i)));
            onExpression = onExpression == null ? condition : new AndExpression(onExpression, condition);
        }
        join.setOnExpressions(onExpression == null ? Collections.emptyList() : Collections.singletonList(onExpression));
        setUserData(join);
    }

    /**
     * The column is qualified by the entity that holds it, which stays right when the join is
     * later rebound to its entities the other way round.
     */
    private Expression makeColumnExpression(ERDEntityAttribute attribute) {
        ERDEntity entity = getSourceEntity().getAttributes().contains(attribute) ? getSourceEntity() : getTargetEntity();
        return VQBUtils.makeColumnExpression(entity, attribute);
    }
}
