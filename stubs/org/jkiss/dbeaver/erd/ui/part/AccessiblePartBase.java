// Stand-in for the host: accessibility data of a diagram part (children, bounds, state).
package org.jkiss.dbeaver.erd.ui.part;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.graphics.Point;

abstract class AccessiblePartBase extends AccessibleEditPart {

    private final GraphicalEditPart part;

    AccessiblePartBase(GraphicalEditPart part) {
        this.part = part;
    }

    @Override
    public void getChildCount(AccessibleControlEvent e) {
        e.detail = part.getChildren().size();
    }

    @Override
    public void getChildren(AccessibleControlEvent e) {
        List<Integer> ids = new ArrayList<>();
        for (Object child : part.getChildren()) {
            AccessibleEditPart access = (AccessibleEditPart) ((EditPart) child).getAdapter(AccessibleEditPart.class);
            if (access != null) {
                ids.add(access.getAccessibleID());
            }
        }
        e.children = ids.toArray();
    }

    @Override
    public void getLocation(AccessibleControlEvent e) {
        Rectangle bounds = part.getFigure().getBounds().getCopy();
        part.getFigure().translateToAbsolute(bounds);
        Point p = part.getViewer().getControl().toDisplay(bounds.x, bounds.y);
        e.x = p.x;
        e.y = p.y;
        e.width = bounds.width;
        e.height = bounds.height;
    }

    @Override
    public void getState(AccessibleControlEvent e) {
        e.detail = ACC.STATE_SELECTABLE | ACC.STATE_FOCUSABLE;
        if (part.getSelected() != EditPart.SELECTED_NONE) {
            e.detail |= ACC.STATE_SELECTED;
        }
    }
}
