// Stand-in for the host: helpers that make diagram entities from tables.
package org.jkiss.dbeaver.erd.model;

import java.util.List;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;

public class ERDUtils {

    public static ERDEntity makeEntityFromObject(DBRProgressMonitor monitor, ERDDiagram diagram, List<ERDEntity> otherEntities, DBSEntity table, Object userData) {
        ERDEntity entity = new ERDEntity(table);
        entity.setUserData(userData);
        diagram.getContentProvider().fillEntityFromObject(monitor, diagram, otherEntities, entity);
        return entity;
    }

    public static ERDEntityAttribute getAttributeByModel(ERDEntity entity, DBSEntityAttribute attribute) {
        return entity.getAttribute(attribute);
    }
}
