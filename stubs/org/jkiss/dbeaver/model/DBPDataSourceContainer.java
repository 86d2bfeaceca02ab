// Stand-in for the host: holds a data source.
package org.jkiss.dbeaver.model;

public interface DBPDataSourceContainer {

    DBPDataSource getDataSource();
}
