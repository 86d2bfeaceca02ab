// Stand-in for the host: a named piece of loading work over a data source.
package org.jkiss.dbeaver.model.runtime.load;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class DatabaseLoadService<T> {

    private final String serviceName;

    protected DatabaseLoadService(String serviceName, DBPDataSource dataSource) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public abstract T evaluate(DBRProgressMonitor monitor);
}
