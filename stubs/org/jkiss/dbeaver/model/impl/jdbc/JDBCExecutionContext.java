// Stand-in for the host: the single execution context of a JDBC data source.
package org.jkiss.dbeaver.model.impl.jdbc;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;

public class JDBCExecutionContext implements DBCExecutionContext {

    private final JDBCDataSource dataSource;

    JDBCExecutionContext(JDBCDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public JDBCDataSource getDataSource() {
        return dataSource;
    }
}
