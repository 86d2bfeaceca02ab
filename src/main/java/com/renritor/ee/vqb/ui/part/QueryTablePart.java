/*
 * Edit part for a table in the visual query diagram. It draws the table with QueryTableFigure and
 * installs the query-specific connection and container policies next to the standard entity
 * component policy. It also allows mixed associations and gives screen readers a name with the
 * table's attribute and connection counts.
 */
package com.renritor.ee.vqb.ui.part;

import com.renritor.ee.vqb.internal.ui.VQBMessages;
import com.renritor.ee.vqb.ui.figures.QueryTableFigure;

import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.jkiss.dbeaver.erd.ui.figures.EntityFigure;
import org.jkiss.dbeaver.erd.ui.part.EntityPart;
import org.jkiss.dbeaver.erd.ui.policy.EntityEditPolicy;

/**
 * QueryTablePart
 */
public class QueryTablePart extends EntityPart {

    @Override
    protected EntityFigure createFigure() {
        return super.createFigure();
    }

    @Override
    protected EntityFigure createFigureImpl()
    {
        return new QueryTableFigure(this);
    }

    @Override
    protected void createEditPolicies() {
        // In the node role, QueryTableConnectionEditPolicy turns newly drawn connections into
        // joins.
        installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new QueryTableConnectionEditPolicy());
        installEditPolicy(EditPolicy.CONTAINER_ROLE, new QueryTableContainerEditPolicy());
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new EntityEditPolicy());
    }

    @Override
    protected boolean isMixedAssociationSupported() {
        return true;
    }

    @Override
    protected AccessibleEditPart getAccessibleEditPart() {
        if (accPart == null) {
            accPart = new AccessibleGraphicalEditPart(this) {
                @Override
                public void getName(AccessibleEvent e) {
                    // Connection lists may be null until a connection exists, so each then counts
                    // as 0. For example, a table with 3 columns and one outgoing join reports 3, 1
                    // and 0.
                    e.result = NLS.bind(VQBMessages.vqb_accessibility_table_part,
                        new Object[] {
                            QueryTablePart.this.getName(),
                            getEntity().getAttributes().size(),
                            sourceConnections == null ? 0 : sourceConnections.size(),
                            targetConnections == null ? 0 : targetConnections.size()
                        });
                }
            };
        }

        return accPart;
    }
}
