/*
 * Removes a table from the query builder diagram and updates the SELECT statement to match,
 * reversing both on undo.
 */
package com.renritor.ee.vqb.ui.commands;

import com.renritor.ee.vqb.VQBUtils;
import com.renritor.ee.vqb.internal.ui.VQBUIActivator;
import com.renritor.ee.vqb.ui.builder.VQBQueryInfo;

import org.jkiss.dbeaver.erd.ui.command.EntityRemoveCommand;
import org.jkiss.dbeaver.erd.ui.model.EntityDiagram;
import org.jkiss.dbeaver.erd.ui.part.EntityPart;

public class QueryTableRemoveCommand extends EntityRemoveCommand {

    /**
     * Query info and diagram are captured once, when the command is built.
     */
    private final VQBQueryInfo queryInfo;
    private final EntityDiagram diagram;

    public QueryTableRemoveCommand(EntityPart entityPart) {
        super(entityPart);
        this.queryInfo = VQBUtils.getQueryInfo(entityPart);
        this.diagram = getEntityPart().getDiagram();
    }

    @Override
    public void execute() {
        // The statement is updated before the base removal, and undo restores the entity before
        // updating, so VQBUtils always sees the entity while it is still in the diagram.
        VQBUtils.handleEntityChange(diagram, queryInfo, getEntity(), true);
        super.execute();
    }

    @Override
    public void undo() {
        super.undo();
        VQBUtils.handleEntityChange(diagram, queryInfo, getEntity(), false);
    }
}
