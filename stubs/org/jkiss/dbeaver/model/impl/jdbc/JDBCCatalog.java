// Stand-in for the host: a catalog with its schemas.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.util.List;

import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;

public class JDBCCatalog implements DBSCatalog, DBSObjectContainer {

    private final JDBCDataSource dataSource;
    private final String name;
    private List<JDBCSchema> schemas;

    JDBCCatalog(JDBCDataSource dataSource, String name) {
        this.dataSource = dataSource;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public JDBCDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public DBSObject getParentObject() {
        // The parent is null in this stub, where the host's catalog returns its data source;
        // upward walks end at the catalog.
        return null;
    }

    public List<JDBCSchema> getSchemas() {
        synchronized (dataSource.getConnection()) {
            if (schemas == null) {
                schemas = dataSource.read(md -> md.getSchemas(name, null), rs -> new JDBCSchema(this, rs.getString("TABLE_SCHEM")));
            }
            return schemas;
        }
    }

    @Override
    public DBSObject getChild(DBRProgressMonitor monitor, String childName) {
        return DBUtils.findObject(getSchemas(), childName);
    }
}
