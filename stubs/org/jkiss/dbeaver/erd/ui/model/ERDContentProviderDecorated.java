// Stand-in for the host: fills entities with their table's columns and links foreign keys.
package org.jkiss.dbeaver.erd.ui.model;

import java.util.List;

import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.model.ERDContainer;
import org.jkiss.dbeaver.erd.model.ERDContentProvider;
import org.jkiss.dbeaver.erd.model.ERDDiagram;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;
import org.jkiss.dbeaver.erd.model.ERDUtils;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCForeignKey;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCForeignKeyColumn;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCTable;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCTableColumn;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;

public class ERDContentProviderDecorated implements ERDContentProvider {

    @Override
    public boolean allowEntityDuplicates() {
        return false;
    }

    @Override
    public void fillEntityFromObject(DBRProgressMonitor monitor, ERDDiagram diagram, List<ERDEntity> otherEntities, ERDEntity entity) {
        if (entity.getAttributes().isEmpty() && entity.getObject() instanceof JDBCTable table) {
            for (JDBCTableColumn column : table.getAttributes()) {
                entity.getAttributes().add(new ERDEntityAttribute(column));
            }
        }
    }

    @Override
    public ERDAssociation createAutoAssociation(ERDContainer container, DBSEntityAssociation object, ERDEntity sourceEntity, ERDEntity targetEntity, boolean reflect) {
        ERDAssociation association = new ERDAssociation(object, sourceEntity, targetEntity, reflect);
        if (object instanceof JDBCForeignKey fk) {
            for (JDBCForeignKeyColumn column : fk.getAttributeReferences(new VoidProgressMonitor())) {
                ERDEntityAttribute sourceAttr = ERDUtils.getAttributeByModel(sourceEntity, column.getAttribute());
                ERDEntityAttribute targetAttr = ERDUtils.getAttributeByModel(targetEntity, column.getReferencedColumn());
                if (sourceAttr != null && targetAttr != null) {
                    association.getSourceAttributes().add(sourceAttr);
                    association.getTargetAttributes().add(targetAttr);
                }
            }
        }
        return association;
    }
}
