// Stand-in for the host: an object holding child objects (catalogs, schemas, tables).
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBSObjectContainer {

    DBSObject getChild(DBRProgressMonitor monitor, String name);
}
