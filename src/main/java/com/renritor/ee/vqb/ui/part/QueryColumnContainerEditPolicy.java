/*
 * Turns a drag of one column onto a column of another table into a join. getAddCommand checks the
 * dragged parts, then builds a JoinCreateCommand from the source column to this policy's column,
 * using the source column's diagram and query info. Clone requests go to the superclass and create
 * requests give no command.
 */
package com.renritor.ee.vqb.ui.part;

import com.renritor.ee.vqb.VQBUtils;
import com.renritor.ee.vqb.ui.commands.JoinCreateCommand;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.GroupRequest;
import org.jkiss.dbeaver.erd.ui.policy.AttributeContainerEditPolicy;
import org.jkiss.utils.CommonUtils;

public class QueryColumnContainerEditPolicy extends AttributeContainerEditPolicy {
    /**
     * The column this policy is installed on; it is always the join target.
     */
    private final QueryColumnPart part;

    public QueryColumnContainerEditPolicy(QueryColumnPart part) {
        this.part = part;
    }
    
    @Override
    protected Command getAddCommand(GroupRequest request) {
        // Returning null gives GEF no command, so the drop is refused.
        List srcParts = request.getEditParts();
        // Exactly one dragged part is needed; dragging two or more, or none, yields null.
        if (srcParts.size() != 1) {
            // Can't create association from multiple columns
            return null;
        }
        // Dragged parts that are not query columns also yield null.
        if (srcParts.get(0) instanceof QueryColumnPart srcPart) {
            if (srcPart.getParent() == part.getParent()) {
                // Do not allow same table associations
                return null;
            }
            if (CommonUtils.isEmpty(srcPart.getEntity().getAssociations()) && CommonUtils.isEmpty(srcPart.getEntity().getReferences())) {
                // No restriction applied: manual associations are allowed
            }
            if (!CommonUtils.isEmpty(this.part.getEntity().getAssociations()) || !CommonUtils.isEmpty(this.part.getEntity().getReferences())) {
                // No restriction applied: target may already have associations
            }

            // The command is returned unexecuted; GEF runs it on the command stack, which makes
            // the new join undoable.
            JoinCreateCommand command = new JoinCreateCommand(
                srcPart.getDiagram(),
                VQBUtils.getQueryInfo(srcPart));
            command.setSourceEntity(srcPart.getEntity());
            command.setTargetEntity(part.getEntity());
            command.setAttributes(
                srcPart.getAttribute(),
                part.getAttribute());
            return command;
        }
        return null;
    }

    @Override
    protected Command getCloneCommand(ChangeBoundsRequest changeBoundsRequest) {
        return super.getCloneCommand(changeBoundsRequest);
    }

    @Override
    protected Command getCreateCommand(CreateRequest request) {
        // Dropping new elements onto a column is not supported, so no command is offered.
        return null;
    }

}
