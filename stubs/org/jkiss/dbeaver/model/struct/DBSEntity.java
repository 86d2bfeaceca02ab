// Stand-in for the host: a table.
package org.jkiss.dbeaver.model.struct;

public interface DBSEntity extends DBSObject {
}
