// Stand-in for the host: a table column.
package org.jkiss.dbeaver.model.impl.jdbc;

import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class JDBCTableColumn implements DBSEntityAttribute {

    private final JDBCTable table;
    private final String name;
    private final String typeName;

    JDBCTableColumn(JDBCTable table, String name, String typeName) {
        this.table = table;
        this.name = name;
        this.typeName = typeName;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    @Override
    public JDBCDataSource getDataSource() {
        return table.getDataSource();
    }

    @Override
    public DBSObject getParentObject() {
        return table;
    }
}
