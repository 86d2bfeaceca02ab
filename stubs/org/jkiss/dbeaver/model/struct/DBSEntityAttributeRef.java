// Stand-in for the host: a reference to a column.
package org.jkiss.dbeaver.model.struct;

public interface DBSEntityAttributeRef {

    DBSEntityAttribute getAttribute();
}
