// Stand-in for the host: a connected database.
package org.jkiss.dbeaver.model;

public interface DBPDataSource {

    String getName();
}
