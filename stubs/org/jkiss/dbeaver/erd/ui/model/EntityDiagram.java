// Stand-in for the host: the diagram shown by the editor (decorator, view styles).
package org.jkiss.dbeaver.erd.ui.model;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import org.jkiss.dbeaver.erd.model.ERDContentProvider;
import org.jkiss.dbeaver.erd.model.ERDDiagram;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.ui.editor.ERDViewStyle;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class EntityDiagram extends ERDDiagram {

    public static final String PROP_STYLE = "STYLE";

    private final ERDDecorator decorator;
    private final Set<ERDViewStyle> attributeStyles = EnumSet.noneOf(ERDViewStyle.class);
    private boolean layoutManualAllowed;

    public EntityDiagram(DBSObject object, String name, ERDContentProvider contentProvider, ERDDecorator decorator) {
        // The name argument is ignored in this stub, while DBeaver's diagram keeps it as the
        // diagram's name.
        super(object, contentProvider);
        this.decorator = decorator;
    }

    public ERDDecorator getDecorator() {
        return decorator;
    }

    public boolean isLayoutManualAllowed() {
        return layoutManualAllowed;
    }

    public void setLayoutManualAllowed(boolean layoutManualAllowed) {
        this.layoutManualAllowed = layoutManualAllowed;
    }

    public void clear() {
        for (ERDEntity entity : new ArrayList<>(getEntities())) {
            removeEntity(entity, false);
        }
        firePropertyChange(PROP_CHILDREN, null, null);
    }

    public boolean hasAttributeStyle(ERDViewStyle style) {
        return attributeStyles.contains(style);
    }

    public void setAttributeStyle(ERDViewStyle style, boolean enable) {
        if (enable) {
            attributeStyles.add(style);
        } else {
            attributeStyles.remove(style);
        }
        firePropertyChange(PROP_STYLE, null, style);
    }
}
