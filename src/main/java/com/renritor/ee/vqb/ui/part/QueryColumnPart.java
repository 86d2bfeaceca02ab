/*
 * Edit part for one column row inside a query table on the builder diagram. It installs the
 * join-on-drop policy and drag support, draws itself with TableColumnFigure, and builds the
 * command that checks or unchecks the column in the query. It also opens the select editor for
 * checked columns and gives screen readers a label that says whether the column is in the query.
 */
package com.renritor.ee.vqb.ui.part;

import com.renritor.ee.vqb.VQBUtils;
import com.renritor.ee.vqb.internal.ui.VQBMessages;
import com.renritor.ee.vqb.ui.commands.QueryColumnCheckCommand;
import com.renritor.ee.vqb.ui.editor.VQBEditorPart;
import com.renritor.ee.vqb.ui.editor.panel.VQBEditorQueryPanel;
import com.renritor.ee.vqb.ui.figures.TableColumnFigure;

import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.jkiss.dbeaver.erd.ui.ERDUIUtils;
import org.jkiss.dbeaver.erd.ui.command.AttributeCheckCommand;
import org.jkiss.dbeaver.erd.ui.figures.AttributeItemFigure;
import org.jkiss.dbeaver.erd.ui.part.AttributePart;
import org.jkiss.dbeaver.erd.ui.policy.AttributeDragAndDropEditPolicy;

public class QueryColumnPart extends AttributePart {

    @Override
    protected void createEditPolicies() {
        // These roles are installed before the superclass's policies; GEF replaces a policy when a
        // role key is reused, so the order matters if keys overlap.
        installEditPolicy(EditPolicy.CONTAINER_ROLE, new QueryColumnContainerEditPolicy(this));
        installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, new AttributeDragAndDropEditPolicy(this));
        super.createEditPolicies();
    }

    @Override
    protected AttributeItemFigure createFigure() {
        return new TableColumnFigure(this);
    }

    /**
     * Only builds the command; callers such as the navigation handler execute it on the command
     * stack. newChecked is the state to set, not a toggle.
     */
    public AttributeCheckCommand createAttributeCheckCommand(boolean newChecked) {
        return new QueryColumnCheckCommand(
            VQBUtils.getQueryInfo(this),
            this,
            newChecked);
    }

    public void updateCheckState() {
        // The figure may have no check box, and then there is nothing to sync.
        if (getFigure().getCheckBox() != null) {
            getFigure().getCheckBox().setSelected(getAttribute().isChecked());
        }
    }

    @Override
    public void performRequest(Request req) {
        if (req.getType() == RequestConstants.REQ_OPEN) {
            // Opening an unchecked column does nothing; a checked one opens the query panel's
            // select editor on the column's user data.
            if (getAttribute().isChecked()) {
                VQBEditorPart qb = VQBUtils.getQueryBuilderEditor(this);
                qb.getPresentation().getQueryPanel().editElement(VQBEditorQueryPanel.FOLDER_ID_SELECT, getAttribute().getUserData());
            }
        } else {
            super.performRequest(req);
        }
    }

    @Override
    protected AccessibleEditPart getAccessibleEditPart() {
        // The accessible part is created once, on first request, and is reused through accPart
        // afterwards.
        if (accPart == null) {
            accPart = new AccessibleGraphicalEditPart() {
                @Override
                public void getName(AccessibleEvent e) {
                    String attrName = ERDUIUtils.getFullAttributeLabel(getDiagram(), getAttribute(), true, true);
                    // For a checked column, the suffix is appended to the full label before it is
                    // bound into the localized message; an unchecked column gets the bare label.
                    if (getAttribute().isChecked()) {
                        attrName += " attribute is present in the query";
                    }

                    e.result = NLS.bind(VQBMessages.vqb_accessibility_association_part_attribute, attrName);
                }
            };
        }
        return accPart;
    }
}
