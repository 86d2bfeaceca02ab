// Stand-in for the host: diagram UI helpers (views are only logged: the host has no outline or properties view here).
package org.jkiss.dbeaver.erd.ui;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.erd.model.ERDDiagram;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCTableColumn;

public class ERDUIUtils {

    private static final Log log = Log.getLog(ERDUIUtils.class);

    public static void openOutline() {
        log.debug("Host opens the outline view");
    }

    public static void openProperties() {
        log.debug("Host opens the properties view");
    }

    public static String getFullAttributeLabel(ERDDiagram diagram, ERDEntityAttribute attribute, boolean includeType, boolean includeEntity) {
        String label = attribute.getName();
        if (includeEntity) {
            for (ERDEntity entity : diagram.getEntities()) {
                if (entity.getAttributes().contains(attribute)) {
                    label = entity.getName() + "." + label;
                    break;
                }
            }
        }
        if (includeType && attribute.getObject() instanceof JDBCTableColumn column) {
            label += " (" + column.getTypeName() + ")";
        }
        return label;
    }
}
