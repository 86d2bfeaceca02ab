// Stand-in for the host: removes an entity and its associations from the diagram (undo restores them).
package org.jkiss.dbeaver.erd.ui.command;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;
import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.ui.part.DiagramPart;
import org.jkiss.dbeaver.erd.ui.part.EntityPart;

public class EntityRemoveCommand extends Command {

    private final EntityPart entityPart;
    private final DiagramPart diagramPart;
    private final ERDEntity entity;
    private final List<ERDAssociation> associations = new ArrayList<>();
    private Point location;

    public EntityRemoveCommand(EntityPart entityPart) {
        this.entityPart = entityPart;
        this.diagramPart = (DiagramPart) entityPart.getParent();
        this.entity = entityPart.getEntity();
    }

    public EntityPart getEntityPart() {
        return entityPart;
    }

    public ERDEntity getEntity() {
        return entity;
    }

    @Override
    public void execute() {
        location = diagramPart.getEntityLocation(entity);
        associations.clear();
        associations.addAll(entity.getAssociations());
        for (ERDAssociation reference : entity.getReferences()) {
            if (!associations.contains(reference)) {
                associations.add(reference);
            }
        }
        for (ERDAssociation association : associations) {
            unlink(association);
        }
        diagramPart.getDiagram().removeEntity(entity, true);
    }

    @Override
    public void undo() {
        diagramPart.setEntityLocation(entity, location);
        diagramPart.getDiagram().addEntity(entity, true);
        for (ERDAssociation association : associations) {
            link(association);
        }
    }

    static void unlink(ERDAssociation association) {
        association.getSourceEntity().removeAssociation(association, true);
        association.getTargetEntity().removeReferenceAssociation(association, true);
    }

    static void link(ERDAssociation association) {
        association.getSourceEntity().addAssociation(association, true);
        association.getTargetEntity().addReferenceAssociation(association, true);
    }
}
