// Stand-in for the host: one column pair of a foreign key.
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;

public interface DBSTableForeignKeyColumn extends DBSEntityAttributeRef {

    DBSEntityAttribute getReferencedColumn();
}
