// Stand-in for the host: a table on the diagram with its columns, alias and primary flag; equal to another showing the same table under the same alias.
package org.jkiss.dbeaver.erd.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCForeignKey;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCTable;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;

public class ERDEntity extends ERDElement<DBSEntity> {

    private final DBPDataSource dataSource;
    private final List<ERDEntityAttribute> attributes = new ArrayList<>();
    private String alias;
    private boolean primary;

    public ERDEntity(DBSEntity entity) {
        super(entity);
        this.dataSource = null;
    }

    public ERDEntity(DBPDataSource dataSource) {
        super(null);
        this.dataSource = dataSource;
    }

    public DBPDataSource getDataSource() {
        return dataSource != null || getObject() == null ? dataSource : getObject().getDataSource();
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public List<ERDEntityAttribute> getAttributes() {
        return attributes;
    }

    public ERDEntityAttribute getAttribute(DBSEntityAttribute attribute) {
        for (ERDEntityAttribute attr : attributes) {
            if (attr.getObject() == attribute) {
                return attr;
            }
        }
        return null;
    }

    public boolean hasAssociationsWith(ERDEntity other) {
        for (ERDAssociation association : getAssociations()) {
            if (association.getTargetEntity() == other) {
                return true;
            }
        }
        return false;
    }

    public void addModelRelations(DBRProgressMonitor monitor, ERDDiagram diagram, boolean reflect, boolean force) {
        // In this stub, only JDBC tables are linked and the monitor goes unused, unlike DBeaver,
        // where an entity reads its associations from any DBSEntity through the monitor.
        if (!(getObject() instanceof JDBCTable table)) {
            return;
        }
        ERDContentProvider contentProvider = diagram.getContentProvider();
        for (JDBCForeignKey fk : table.getForeignKeys()) {
            for (ERDEntity refEntity : new ArrayList<>(diagram.getEntities())) {
                if (refEntity.getObject() == fk.getReferencedTable() && (force || !isLinked(fk, this, refEntity))) {
                    contentProvider.createAutoAssociation(diagram, fk, this, refEntity, reflect);
                }
            }
        }
        for (ERDEntity other : new ArrayList<>(diagram.getEntities())) {
            if (other == this || !(other.getObject() instanceof JDBCTable otherTable)) {
                continue;
            }
            for (JDBCForeignKey fk : otherTable.getForeignKeys()) {
                if (fk.getReferencedTable() == table && (force || !isLinked(fk, other, this))) {
                    contentProvider.createAutoAssociation(diagram, fk, other, this, reflect);
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof ERDEntity other && getObject() != null && getObject() == other.getObject()
            && Objects.equals(alias, other.alias);
    }

    @Override
    public int hashCode() {
        return getObject() == null ? System.identityHashCode(this) : getObject().hashCode();
    }

    private static boolean isLinked(JDBCForeignKey fk, ERDEntity source, ERDEntity target) {
        for (ERDAssociation association : source.getAssociations()) {
            if (association.getObject() == fk && association.getTargetEntity() == target) {
                return true;
            }
        }
        return false;
    }
}
