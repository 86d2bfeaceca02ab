// Stand-in for the host: the part of an association line between two entity boxes.
package org.jkiss.dbeaver.erd.ui.part;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.ui.editor.ERDThemeSettings;
import org.jkiss.dbeaver.erd.ui.policy.AssociationBendEditPolicy;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

public class AssociationPart extends AbstractConnectionEditPart implements IMenuListener {

    protected AccessibleEditPart accPart;

    @Override
    protected IFigure createFigure() {
        PolylineConnection conn = new PolylineConnection();
        DBRProgressMonitor monitor = new VoidProgressMonitor();
        setConnectionStyles(monitor, conn);
        setConnectionToolTip(monitor, conn);
        return conn;
    }

    /**
     * Every line gets the same color and a plain arrowhead here, and the monitor is not used; the
     * host's part styles each line by the diagram's notation and the kind of association.
     */
    protected void setConnectionStyles(DBRProgressMonitor monitor, PolylineConnection conn) {
        conn.setForegroundColor(ERDThemeSettings.instance.linesForeground);
        conn.setTargetDecoration(new PolygonDecoration());
    }

    protected void setConnectionToolTip(DBRProgressMonitor monitor, PolylineConnection conn) {
        if (getAssociation().getName() != null) {
            conn.setToolTip(new Label(getAssociation().getName()));
        }
    }

    @Override
    protected void createEditPolicies() {
        installEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE, new ConnectionEndpointEditPolicy());
        installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE, new AssociationBendEditPolicy());
    }

    @Override
    protected AccessibleEditPart getAccessibleEditPart() {
        if (accPart == null) {
            accPart = new AccessibleGraphicalEditPart(this) {
                @Override
                public void getName(AccessibleEvent e) {
                    e.result = getAssociation().getSourceEntity().getName() + " - " + getAssociation().getTargetEntity().getName();
                }
            };
        }
        return accPart;
    }

    @Override
    public void menuAboutToShow(IMenuManager manager) {
    }

    public boolean isEditEnabled() {
        return true;
    }

    @Override
    public Object getAdapter(Class key) {
        return DiagramPart.adapt(key, super::getAdapter);
    }

    public ERDAssociation getAssociation() {
        return (ERDAssociation) getModel();
    }

    public DiagramPart getDiagramPart() {
        return (DiagramPart) getViewer().getContents();
    }

    public abstract class AccessibleGraphicalEditPart extends AccessiblePartBase {

        public AccessibleGraphicalEditPart(AssociationPart part) {
            super(part);
        }
    }
}
