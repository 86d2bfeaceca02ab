// Stand-in for the host: a schema.
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSObject;

public interface DBSSchema extends DBSObject {
}
