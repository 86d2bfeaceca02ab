// Stand-in for the host: a diagram node with outgoing associations and incoming references.
package org.jkiss.dbeaver.erd.model;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.struct.DBSObject;

public abstract class ERDElement<T extends DBSObject> extends ERDObject<T> {

    public static final String PROP_ASSOCIATIONS = "ASSOCIATIONS";

    private final List<ERDAssociation> associations = new ArrayList<>();
    private final List<ERDAssociation> references = new ArrayList<>();

    protected ERDElement(T object) {
        super(object);
    }

    public List<ERDAssociation> getAssociations() {
        return associations;
    }

    public List<ERDAssociation> getReferences() {
        return references;
    }

    public void addAssociation(ERDAssociation association, boolean reflect) {
        associations.add(association);
        if (reflect) {
            firePropertyChange(PROP_ASSOCIATIONS, null, association);
        }
    }

    public void removeAssociation(ERDAssociation association, boolean reflect) {
        associations.remove(association);
        if (reflect) {
            firePropertyChange(PROP_ASSOCIATIONS, association, null);
        }
    }

    public void addReferenceAssociation(ERDAssociation association, boolean reflect) {
        references.add(association);
        if (reflect) {
            firePropertyChange(PROP_ASSOCIATIONS, null, association);
        }
    }

    public void removeReferenceAssociation(ERDAssociation association, boolean reflect) {
        references.remove(association);
        if (reflect) {
            firePropertyChange(PROP_ASSOCIATIONS, association, null);
        }
    }
}
