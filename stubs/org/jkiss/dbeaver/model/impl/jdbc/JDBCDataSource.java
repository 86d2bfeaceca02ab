// Stand-in for the host: a data source over a live JDBC connection, read through DatabaseMetaData.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.impl.sql.BasicSQLDialect;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

public class JDBCDataSource implements DBPDataSource, DBPDataSourceContainer, DBSObjectContainer {

    interface MetaQuery {
        ResultSet query(DatabaseMetaData metaData) throws SQLException;
    }

    interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    private final String name;
    private final Connection connection;
    private final SQLDialect dialect;
    private final JDBCExecutionContext defaultContext = new JDBCExecutionContext(this);
    private List<JDBCCatalog> catalogs;

    /**
     * Takes an already open Connection and reads the dialect from its metadata; DBeaver's
     * JDBCDataSource is built from its container and opens its own connections.
     */
    public JDBCDataSource(String name, Connection connection) {
        this.name = name;
        this.connection = connection;
        try {
            this.dialect = BasicSQLDialect.fromMetaData(connection.getMetaData());
        } catch (SQLException e) {
            throw new IllegalStateException("Can't read database metadata", e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The data source is its own container here; in DBeaver the container is a separate descriptor
     * object that holds the data source.
     */
    @Override
    public JDBCDataSource getDataSource() {
        return this;
    }

    public Connection getConnection() {
        return connection;
    }

    public SQLDialect getSQLDialect() {
        return dialect;
    }

    public DBCExecutionContext getDefaultContext() {
        return defaultContext;
    }

    public List<JDBCCatalog> getCatalogs() {
        synchronized (connection) {
            if (catalogs == null) {
                catalogs = read(DatabaseMetaData::getCatalogs, rs -> new JDBCCatalog(this, rs.getString("TABLE_CAT")));
            }
            return catalogs;
        }
    }

    public JDBCSchema getDefaultSchema() {
        try {
            JDBCCatalog catalog = DBUtils.findObject(getCatalogs(), connection.getCatalog());
            return catalog == null ? null : DBUtils.findObject(catalog.getSchemas(), connection.getSchema());
        } catch (SQLException e) {
            throw new IllegalStateException("Can't read the current schema", e);
        }
    }

    public List<JDBCTable> getTables() {
        List<JDBCTable> tables = new ArrayList<>();
        for (JDBCCatalog catalog : getCatalogs()) {
            for (JDBCSchema schema : catalog.getSchemas()) {
                if (!schema.getName().equalsIgnoreCase("INFORMATION_SCHEMA")) {
                    tables.addAll(schema.getTables());
                }
            }
        }
        tables.sort(Comparator.comparing(JDBCTable::getName).thenComparing(t -> t.getParentObject().getName()));
        return tables;
    }

    /**
     * The monitor is ignored; DBeaver's containers use it to report progress while loading
     * children.
     */
    @Override
    public DBSObject getChild(DBRProgressMonitor monitor, String childName) {
        return DBUtils.findObject(getCatalogs(), childName);
    }

    <T> List<T> read(MetaQuery query, RowReader<T> reader) {
        List<T> result = new ArrayList<>();
        synchronized (connection) {
            try (ResultSet rs = query.query(connection.getMetaData())) {
                while (rs.next()) {
                    T item = reader.read(rs);
                    if (item != null) {
                        result.add(item);
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Can't read database metadata", e);
            }
        }
        return result;
    }
}
