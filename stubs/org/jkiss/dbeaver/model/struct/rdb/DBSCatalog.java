// Stand-in for the host: a catalog.
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSObject;

public interface DBSCatalog extends DBSObject {
}
