// Stand-in for the host: a relation between tables (a foreign key).
package org.jkiss.dbeaver.model.struct;

public interface DBSEntityAssociation extends DBSObject {
}
