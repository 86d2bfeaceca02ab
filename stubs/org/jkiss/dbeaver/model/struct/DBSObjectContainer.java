// Stand-in for the host: an object holding child objects (catalogs, schemas, tables).
package org.jkiss.dbeaver.model.struct;

import java.util.Collection;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBSObjectContainer {

    Collection<? extends DBSObject> getChildren(DBRProgressMonitor monitor);

    DBSObject getChild(DBRProgressMonitor monitor, String name);
}
