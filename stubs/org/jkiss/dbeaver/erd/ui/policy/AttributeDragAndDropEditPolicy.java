// Stand-in for the host: lets a column row be selected and dragged onto a column of another entity.
package org.jkiss.dbeaver.erd.ui.policy;

import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.jkiss.dbeaver.erd.ui.part.AttributePart;

public class AttributeDragAndDropEditPolicy extends NonResizableEditPolicy {

    public AttributeDragAndDropEditPolicy(AttributePart part) {
        setHost(part);
    }
}
