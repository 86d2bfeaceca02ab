// Stand-in for the host: a database object.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPNamedObject;

public interface DBSObject extends DBPNamedObject {

    DBPDataSource getDataSource();

    DBSObject getParentObject();
}
