// Stand-in for the host: a column of a diagram entity (checked state, alias).
package org.jkiss.dbeaver.erd.model;

import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;

public class ERDEntityAttribute extends ERDObject<DBSEntityAttribute> {

    private boolean checked;
    private String alias;

    public ERDEntityAttribute(DBSEntityAttribute attribute) {
        super(attribute);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
