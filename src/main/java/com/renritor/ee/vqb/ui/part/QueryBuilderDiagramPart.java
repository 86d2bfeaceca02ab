/*
 * Diagram edit part for the query builder. It replaces the generic entity add and delete commands
 * with QueryTableAddCommand and QueryTableRemoveCommand, so tables dropped on or removed from the
 * canvas change the query rather than only the diagram.
 */
package com.renritor.ee.vqb.ui.part;

import com.renritor.ee.vqb.ui.commands.QueryTableAddCommand;
import com.renritor.ee.vqb.ui.commands.QueryTableRemoveCommand;

import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.ui.part.DiagramPart;
import org.jkiss.dbeaver.erd.ui.part.EntityPart;

public class QueryBuilderDiagramPart extends DiagramPart {

    @Override
    public Command createEntityAddCommand(List<ERDEntity> erdEntities, Point location) {
        return new QueryTableAddCommand(this, erdEntities, location);
    }

    @Override
    public Command createEntityDeleteCommand(EntityPart entityPart) {
        return new QueryTableRemoveCommand(entityPart);
    }
}
