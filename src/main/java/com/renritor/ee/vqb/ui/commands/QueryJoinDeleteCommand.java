/*
 * Deleting a join line empties the join instead of removing it. The ON expression and both column
 * lists are saved and cleared, and the JOIN stays in the statement. Undo puts them back.
 */
package com.renritor.ee.vqb.ui.commands;

import com.renritor.ee.vqb.ui.part.QueryJoinPart;
import com.renritor.ee.vqb.VQBUtils;

import java.util.Collections;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.select.Join;

import org.eclipse.gef.EditPart;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;
import org.jkiss.dbeaver.erd.ui.command.AssociationDeleteCommand;

public class QueryJoinDeleteCommand extends AssociationDeleteCommand {

    /**
     * Saved by execute for undo; it is null if the join had no ON expression or no user data.
     */
    private Expression joinExpression;
    private List<ERDEntityAttribute> originalTargetAttributes;
    private List<ERDEntityAttribute> originalSourceAttributes;

    public QueryJoinDeleteCommand(QueryJoinPart part) {
        super(part);
    }

    @Override
    public void execute() {
        Join join = (Join) association.getUserData();
        if (join != null) {
            joinExpression = VQBUtils.getJoinOnExpression(join);
            // Clearing the ON expressions rather than removing the Join keeps the joined table in
            // the statement.
            join.setOnExpressions(Collections.emptyList());
        }
        association.setUserData(join);
        List<ERDEntityAttribute> sourceAttributes = association.getSourceAttributes();
        // Copies are taken before clear() because the getters return the association's own lists.
        originalSourceAttributes = List.copyOf(sourceAttributes);
        sourceAttributes.clear();

        List<ERDEntityAttribute> targetAttributes = association.getTargetAttributes();
        originalTargetAttributes = List.copyOf(targetAttributes);
        targetAttributes.clear();
        part.refresh();
        part.setSelected(EditPart.SELECTED_NONE);
    }

    @Override
    public void undo() {
        if (association != null) {
            Join join = (Join) association.getUserData();

            // The saved ON expression, if the join had one, is restored only if no ON expression
            // has been set in the meantime.
            if (joinExpression != null && VQBUtils.getJoinOnExpression(join) == null) {
                join.setOnExpressions(Collections.singletonList(joinExpression));
            }
            association.getSourceAttributes().addAll(originalSourceAttributes);
            association.getTargetAttributes().addAll(originalTargetAttributes);
            part.refresh();
        }
    }

}
