// Stand-in for the host: one column pair of a foreign key.
package org.jkiss.dbeaver.model.impl.jdbc;

import org.jkiss.dbeaver.model.struct.rdb.DBSTableForeignKeyColumn;

public class JDBCForeignKeyColumn implements DBSTableForeignKeyColumn {

    private final JDBCTableColumn attribute;
    private final JDBCTableColumn referencedColumn;

    JDBCForeignKeyColumn(JDBCTableColumn attribute, JDBCTableColumn referencedColumn) {
        this.attribute = attribute;
        this.referencedColumn = referencedColumn;
    }

    @Override
    public JDBCTableColumn getAttribute() {
        return attribute;
    }

    @Override
    public JDBCTableColumn getReferencedColumn() {
        return referencedColumn;
    }
}
