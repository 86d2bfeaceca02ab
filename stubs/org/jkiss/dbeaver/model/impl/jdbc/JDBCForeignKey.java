// Stand-in for the host: a foreign key held by a table, with its column pairs.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class JDBCForeignKey implements DBSEntityAssociation, DBSEntityReferrer {

    private final JDBCTable table;
    private final String name;
    private final JDBCTable referencedTable;
    private final List<JDBCForeignKeyColumn> columns = new ArrayList<>();

    JDBCForeignKey(JDBCTable table, String name, JDBCTable referencedTable) {
        this.table = table;
        this.name = name;
        this.referencedTable = referencedTable;
    }

    void addColumn(JDBCForeignKeyColumn column) {
        columns.add(column);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public JDBCDataSource getDataSource() {
        return table.getDataSource();
    }

    @Override
    public DBSObject getParentObject() {
        return table;
    }

    public JDBCTable getReferencedTable() {
        return referencedTable;
    }

    /**
     * Returns the internal list and ignores the monitor, which DBeaver's keys may use to load
     * their columns.
     */
    @Override
    public List<JDBCForeignKeyColumn> getAttributeReferences(DBRProgressMonitor monitor) {
        return columns;
    }
}
