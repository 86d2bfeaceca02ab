// Stand-in for the host: creates an association between two entities (undo unlinks it).
package org.jkiss.dbeaver.erd.ui.command;

import org.eclipse.gef.commands.Command;
import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.model.ERDElement;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;

public class AssociationCreateCommand extends Command {

    protected ERDElement<?> sourceEntity;
    protected ERDElement<?> targetEntity;
    protected ERDAssociation association;
    private ERDEntityAttribute sourceAttribute;
    private ERDEntityAttribute targetAttribute;

    public ERDElement<?> getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(ERDElement<?> sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public ERDElement<?> getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(ERDElement<?> targetEntity) {
        this.targetEntity = targetEntity;
    }

    public ERDEntityAttribute getSourceAttribute() {
        return sourceAttribute;
    }

    public ERDEntityAttribute getTargetAttribute() {
        return targetAttribute;
    }

    public void setAttributes(ERDEntityAttribute sourceAttribute, ERDEntityAttribute targetAttribute) {
        this.sourceAttribute = sourceAttribute;
        this.targetAttribute = targetAttribute;
    }

    @Override
    public boolean canExecute() {
        return sourceEntity != null && targetEntity != null && sourceEntity != targetEntity;
    }

    @Override
    public void execute() {
        association = createAssociation(sourceEntity, targetEntity, true);
    }

    @Override
    public void undo() {
        if (association != null) {
            EntityRemoveCommand.unlink(association);
        }
    }

    protected ERDAssociation createAssociation(ERDElement<?> sourceEntity, ERDElement<?> targetEntity, boolean reflect) {
        ERDAssociation newAssociation = new ERDAssociation(sourceEntity, targetEntity, reflect);
        if (sourceAttribute != null && targetAttribute != null) {
            newAssociation.getSourceAttributes().add(sourceAttribute);
            newAssociation.getTargetAttributes().add(targetAttribute);
        }
        return newAssociation;
    }
}
