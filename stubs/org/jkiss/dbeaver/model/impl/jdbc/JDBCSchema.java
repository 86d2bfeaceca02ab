// Stand-in for the host: a schema with its tables and views.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.util.List;

import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

public class JDBCSchema implements DBSSchema, DBSObjectContainer {

    private final JDBCCatalog catalog;
    private final String name;
    private List<JDBCTable> tables;

    JDBCSchema(JDBCCatalog catalog, String name) {
        this.catalog = catalog;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public JDBCDataSource getDataSource() {
        return catalog.getDataSource();
    }

    @Override
    public DBSObject getParentObject() {
        return catalog;
    }

    public JDBCCatalog getCatalog() {
        return catalog;
    }

    public List<JDBCTable> getTables() {
        synchronized (getDataSource().getConnection()) {
            if (tables == null) {
                tables = getDataSource().read(
                    md -> md.getTables(catalog.getName(), name, null, new String[] {"TABLE", "BASE TABLE", "VIEW"}),
                    rs -> name.equals(rs.getString("TABLE_SCHEM")) ? new JDBCTable(this, rs.getString("TABLE_NAME")) : null);
            }
            return tables;
        }
    }

    /**
     * The monitor is ignored here, unlike DBeaver's containers, which load children through it.
     */
    @Override
    public DBSObject getChild(DBRProgressMonitor monitor, String childName) {
        return DBUtils.findObject(getTables(), childName);
    }
}
