// Stand-in for the host: the part of one column row of an entity box.
package org.jkiss.dbeaver.erd.ui.part;

import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;
import org.jkiss.dbeaver.erd.ui.command.AttributeCheckCommand;
import org.jkiss.dbeaver.erd.ui.figures.AttributeItemFigure;
import org.jkiss.dbeaver.erd.ui.model.EntityDiagram;

public class AttributePart extends AbstractGraphicalEditPart {

    protected AccessibleEditPart accPart;

    @Override
    protected AttributeItemFigure createFigure() {
        return new AttributeItemFigure(this);
    }

    @Override
    public AttributeItemFigure getFigure() {
        return (AttributeItemFigure) super.getFigure();
    }

    /**
     * No edit policies are installed in this stub, so a column row answers no edit requests; the
     * host's column part installs its own policies here.
     */
    @Override
    protected void createEditPolicies() {
    }

    @Override
    protected AccessibleEditPart getAccessibleEditPart() {
        if (accPart == null) {
            accPart = new AccessibleGraphicalEditPart() {
                @Override
                public void getName(AccessibleEvent e) {
                    e.result = getAttribute().getName();
                }
            };
        }
        return accPart;
    }

    @Override
    protected void refreshVisuals() {
        getFigure().updateLabels();
        if (getFigure().getCheckBox() != null) {
            getFigure().getCheckBox().setSelected(getAttribute().isChecked());
        }
    }

    public AttributeCheckCommand<AttributePart> createAttributeCheckCommand(boolean newChecked) {
        return new AttributeCheckCommand<>(this, newChecked);
    }

    @Override
    public DragTracker getDragTracker(Request request) {
        return DiagramPart.createDragTracker(this);
    }

    @Override
    public Object getAdapter(Class key) {
        return DiagramPart.adapt(key, super::getAdapter);
    }

    public ERDEntityAttribute getAttribute() {
        return (ERDEntityAttribute) getModel();
    }

    public ERDEntity getEntity() {
        return ((EntityPart) getParent()).getEntity();
    }

    public DiagramPart getDiagramPart() {
        return (DiagramPart) getParent().getParent();
    }

    public EntityDiagram getDiagram() {
        return getDiagramPart().getDiagram();
    }
}
