// Stand-in for the host: the part of an entity box (columns as children, associations as connections).
package org.jkiss.dbeaver.erd.ui.part;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;
import org.jkiss.dbeaver.erd.ui.figures.EntityFigure;
import org.jkiss.dbeaver.erd.ui.model.EntityDiagram;
import org.jkiss.dbeaver.erd.ui.policy.EntityConnectionEditPolicy;
import org.jkiss.dbeaver.erd.ui.policy.EntityEditPolicy;

public class EntityPart extends AbstractGraphicalEditPart implements NodeEditPart, PropertyChangeListener {

    protected AccessibleEditPart accPart;

    @Override
    protected EntityFigure createFigure() {
        return createFigureImpl();
    }

    protected EntityFigure createFigureImpl() {
        return new EntityFigure(this);
    }

    @Override
    public IFigure getContentPane() {
        return ((EntityFigure) getFigure()).getColumnsFigure();
    }

    @Override
    protected void createEditPolicies() {
        installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new EntityConnectionEditPolicy());
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new EntityEditPolicy());
    }

    protected boolean isMixedAssociationSupported() {
        return false;
    }

    @Override
    protected AccessibleEditPart getAccessibleEditPart() {
        if (accPart == null) {
            accPart = new AccessibleGraphicalEditPart(this) {
                @Override
                public void getName(AccessibleEvent e) {
                    e.result = EntityPart.this.getName();
                }
            };
        }
        return accPart;
    }

    @Override
    public DragTracker getDragTracker(Request request) {
        return DiagramPart.createDragTracker(this);
    }

    @Override
    public Object getAdapter(Class key) {
        return DiagramPart.adapt(key, super::getAdapter);
    }

    public ERDEntity getEntity() {
        return (ERDEntity) getModel();
    }

    public String getName() {
        return getEntity().getName();
    }

    public EntityDiagram getDiagram() {
        return ((DiagramPart) getParent()).getDiagram();
    }

    @Override
    public void activate() {
        super.activate();
        getEntity().addPropertyChangeListener(this);
    }

    @Override
    public void deactivate() {
        getEntity().removePropertyChangeListener(this);
        super.deactivate();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        DiagramPart.runInUI(() -> {
            if (isActive()) {
                refresh();
            }
        });
    }

    @Override
    protected List<ERDEntityAttribute> getModelChildren() {
        if (!getDiagram().getDecorator().isHideUnusedColumns()) {
            return getEntity().getAttributes();
        }
        List<ERDEntityAttribute> checked = new ArrayList<>();
        for (ERDEntityAttribute attribute : getEntity().getAttributes()) {
            if (attribute.isChecked()) {
                checked.add(attribute);
            }
        }
        return checked;
    }

    @Override
    protected List<ERDAssociation> getModelSourceConnections() {
        return getEntity().getAssociations();
    }

    @Override
    protected List<ERDAssociation> getModelTargetConnections() {
        return getEntity().getReferences();
    }

    @Override
    protected void refreshVisuals() {
        ((EntityFigure) getFigure()).updateTitle();
        DiagramPart diagramPart = (DiagramPart) getParent();
        Point location = diagramPart.getEntityLocation(getEntity());
        if (location == null) {
            location = diagramPart.placeEntity(getEntity());
        }
        diagramPart.setLayoutConstraint(this, getFigure(), new Rectangle(location, new Dimension(-1, -1)));
    }

    @Override
    public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
        return new ChopboxAnchor(getFigure());
    }

    @Override
    public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
        return new ChopboxAnchor(getFigure());
    }

    @Override
    public ConnectionAnchor getSourceConnectionAnchor(Request request) {
        return new ChopboxAnchor(getFigure());
    }

    @Override
    public ConnectionAnchor getTargetConnectionAnchor(Request request) {
        return new ChopboxAnchor(getFigure());
    }

    public abstract class AccessibleGraphicalEditPart extends AccessiblePartBase {

        public AccessibleGraphicalEditPart(EntityPart part) {
            super(part);
        }
    }
}
