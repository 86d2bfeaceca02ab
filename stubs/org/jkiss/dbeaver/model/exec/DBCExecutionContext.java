// Stand-in for the host: the execution context of a data source.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.DBPDataSource;

public interface DBCExecutionContext {

    DBPDataSource getDataSource();
}
