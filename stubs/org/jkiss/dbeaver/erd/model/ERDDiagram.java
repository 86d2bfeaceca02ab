// Stand-in for the host: the diagram model, a list of entities over a content provider.
package org.jkiss.dbeaver.erd.model;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.struct.DBSObject;

public class ERDDiagram extends ERDObject<DBSObject> implements ERDContainer {

    public static final String PROP_CHILDREN = "CHILDREN";

    private final ERDContentProvider contentProvider;
    private final List<ERDEntity> entities = new ArrayList<>();

    public ERDDiagram(DBSObject object, ERDContentProvider contentProvider) {
        super(object);
        this.contentProvider = contentProvider;
    }

    public ERDContentProvider getContentProvider() {
        return contentProvider;
    }

    @Override
    public List<ERDEntity> getEntities() {
        return entities;
    }

    public void addEntity(ERDEntity entity, boolean reflect) {
        entities.add(entity);
        if (reflect) {
            firePropertyChange(PROP_CHILDREN, null, entity);
        }
    }

    public void removeEntity(ERDEntity entity, boolean reflect) {
        entities.remove(entity);
        if (reflect) {
            firePropertyChange(PROP_CHILDREN, entity, null);
        }
    }
}
