// Stand-in for the host: a link between two diagram entities with its column pairs.
package org.jkiss.dbeaver.erd.model;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;

public class ERDAssociation extends ERDObject<DBSEntityAssociation> {

    private ERDElement<?> sourceEntity;
    private ERDElement<?> targetEntity;
    private final List<ERDEntityAttribute> sourceAttributes = new ArrayList<>();
    private final List<ERDEntityAttribute> targetAttributes = new ArrayList<>();

    public ERDAssociation(ERDElement<?> sourceEntity, ERDElement<?> targetEntity, boolean reflect) {
        this(null, sourceEntity, targetEntity, reflect);
    }

    public ERDAssociation(DBSEntityAssociation object, ERDElement<?> sourceEntity, ERDElement<?> targetEntity, boolean reflect) {
        super(object);
        this.sourceEntity = sourceEntity;
        this.targetEntity = targetEntity;
        sourceEntity.addAssociation(this, reflect);
        targetEntity.addReferenceAssociation(this, reflect);
    }

    public ERDEntity getSourceEntity() {
        return (ERDEntity) sourceEntity;
    }

    public ERDEntity getTargetEntity() {
        return (ERDEntity) targetEntity;
    }

    public void setSourceEntity(ERDElement<?> sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public void setTargetEntity(ERDElement<?> targetEntity) {
        this.targetEntity = targetEntity;
    }

    public List<ERDEntityAttribute> getSourceAttributes() {
        return sourceAttributes;
    }

    public List<ERDEntityAttribute> getTargetAttributes() {
        return targetAttributes;
    }
}
