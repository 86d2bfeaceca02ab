/*
 * Draws a join between two query tables as a diagram connection. Its look, tooltip, context menu
 * and accessible name all come from the parser Join object stored as the association's user data.
 * The join type is always read again from that Join through VQBJoinType, and is SIMPLE when no
 * Join is attached, so the Join is the only state the methods share. The context menu toggles
 * whether all rows of the left or right table are kept and folds that into LEFT, RIGHT, FULL_OUTER
 * or INNER. It then writes the result back into the Join and asks the editor to regenerate the
 * query.
 */
package com.renritor.ee.vqb.ui.part;

import com.renritor.ee.vqb.VQBUtils;
import com.renritor.ee.vqb.internal.ui.VQBMessages;
import com.renritor.ee.vqb.ui.commands.QueryJoinDeleteCommand;
import com.renritor.ee.vqb.ui.editor.VQBEditorPart;
import com.renritor.ee.vqb.ui.editor.panel.VQBEditorQueryPanel;
import com.renritor.ee.vqb.ui.model.VQBJoinType;

import java.util.List;

import net.sf.jsqlparser.statement.select.Join;

import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ConnectionEditPolicy;
import org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.erd.ui.editor.ERDThemeSettings;
import org.jkiss.dbeaver.erd.ui.figures.RoundedLineBorder;
import org.jkiss.dbeaver.erd.ui.part.AssociationPart;
import org.jkiss.dbeaver.erd.ui.policy.AssociationBendEditPolicy;

/**
 * QueryJoinPart
 */
public class QueryJoinPart extends AssociationPart implements IMenuListener {

    @Override
    protected void createEditPolicies() {
        // Endpoint and bendpoint policies are installed whether or not editing is enabled, so the
        // line can always be reselected and reshaped.
        installEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE, new ConnectionEndpointEditPolicy());
        installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE, new AssociationBendEditPolicy());
        if (isEditEnabled()) {
            installEditPolicy(EditPolicy.CONNECTION_ROLE, new ConnectionEditPolicy() {
                @Override
                protected Command getDeleteCommand(GroupRequest request) {
                    return new QueryJoinDeleteCommand(QueryJoinPart.this);
                }
            });
        }
    }

    private void updateVisibility()
    {
        getFigure().setVisible(isVisibleJoin());
    }

    @Override
    protected void refreshVisuals() {
        // Visibility is recomputed before the superclass refresh, so a join whose attribute lists
        // were emptied is hidden on the next refresh.
        updateVisibility();
        super.refreshVisuals();
    }

    @Override
    protected void setConnectionStyles(DBRProgressMonitor monitor, PolylineConnection conn)
    {
        conn.setVisible(isVisibleJoin());
        conn.setLineWidth(2);
        ConnectionLocator joinLabelLocator = new ConnectionLocator(
            conn,
            ConnectionLocator.MIDDLE);
        // The icon label sits at the connection midpoint, and updateJoinType later finds it as the
        // figure's only child to swap its image.
        Label iconLabel = new Label(DBeaverIcons.getImage(getJoinIcon()));
        conn.add(iconLabel, joinLabelLocator);
        RoundedLineBorder iconBorder = new RoundedLineBorder(ERDThemeSettings.instance.linesForeground, 2, 5);
        iconBorder.setMargin(3);
        iconLabel.setBorder(iconBorder);
        iconLabel.setOpaque(true);
    }

    /**
     * SIMPLE, CROSS and NATURAL joins are always shown; any other type is shown only when one side
     * has at least one attribute, e.g. an INNER join with both lists empty is hidden.
     */
    private boolean isVisibleJoin() {
        final VQBJoinType joinType = getJoinType();
        return
            joinType == VQBJoinType.SIMPLE ||
            joinType == VQBJoinType.CROSS ||
            joinType == VQBJoinType.NATURAL ||
            !getAssociation().getTargetAttributes().isEmpty() ||
            !getAssociation().getSourceAttributes().isEmpty();
    }

    private DBIcon getJoinIcon() {
        return getJoinType().getIcon();
    }

    private VQBJoinType getJoinType() {
        // User data must be a JSqlParser Join or null; null gives SIMPLE, which is also what the
        // icon and menu then use.
        Join join = (Join)getAssociation().getUserData();
        if (join != null) {
            return VQBJoinType.getByJoin(join);
        }
        return VQBJoinType.SIMPLE;
    }

    private void setJoinType(VQBJoinType joinType) {
        Join join = (Join)getAssociation().getUserData();
        // The Join is changed in place; with no Join attached the new type is dropped, and
        // getJoinType keeps returning SIMPLE.
        if (join != null) {
            joinType.setJoinType(join);
        }
    }

    @Override
    protected void setConnectionToolTip(DBRProgressMonitor monitor, PolylineConnection conn)
    {
        Join join = (Join)getAssociation().getUserData();
        if (join != null) {
            // The tooltip shows the Join's SQL text, and WEST placement puts that text left of the
            // type icon; without a Join no tooltip is set.
            Label toolTip = new Label(join.toString());
            toolTip.setBorder(new MarginBorder(3));
            toolTip.setIcon(DBeaverIcons.getImage(getJoinIcon()));
            toolTip.setTextPlacement(PositionConstants.WEST);
            conn.setToolTip(toolTip);
        }
    }

    @Override
    public void performRequest(Request request) {
        // REQ_OPEN, sent on double-click, opens this Join in the query panel's "joins" section; if
        // there is no query panel nothing happens, and other requests go to the superclass.
        if (request.getType() == RequestConstants.REQ_OPEN) {
            VQBEditorPart editorPart = VQBUtils.getQueryBuilderEditor(this);
            if (editorPart.getPresentation().getQueryPanel() != null) {
                editorPart.getPresentation().getQueryPanel().editElement(VQBEditorQueryPanel.FOLDER_ID_JOINS, getAssociation().getUserData());
            }
        } else {
            super.performRequest(request);
        }
    }

    ///////////////////////////////
    // Context menu

    @Override
    public void menuAboutToShow(IMenuManager menu)
    {
        final DBSObject sourceEntity = getAssociation().getSourceEntity().getObject();
        final DBSObject targetEntity = getAssociation().getTargetEntity().getObject();
        // The type is captured once when the menu is built, so both items compute their checked
        // state and their new type from it.
        final VQBJoinType oldJoinType = getJoinType();

        menu.add(new Action(
            NLS.bind(VQBMessages.editor_panel_joins_select_all_rows_from_left_table, DBUtils.getObjectFullName(sourceEntity, DBPEvaluationContext.UI)),
            Action.AS_CHECK_BOX)
        {
            @Override
            public void run()
            {
                // Clicking flips the left side: from LEFT, checked is true, so include is false
                // and combineJoinType returns INNER; from RIGHT it returns FULL_OUTER.
                setJoinType(combineJoinType(oldJoinType, VQBJoinType.LEFT, !isChecked()));
                // The query text is regenerated only when the diagram's editor is available; the
                // Join itself has already been updated.
                if (getEditorPart() != null) {
                    getEditorPart().scheduleQueryGenerator();
                }
            }

            @Override
            public boolean isChecked()
            {
                return isIncludeDataFromLeftTable(oldJoinType);
            }
        });
        menu.add(new Action(
            NLS.bind(VQBMessages.editor_panel_joins_select_all_rows_from_right_table, DBUtils.getObjectFullName(targetEntity, DBPEvaluationContext.UI)),
            Action.AS_CHECK_BOX)
        {
            @Override
            public void run()
            {
                // From LEFT, the right item is unchecked, so include is true, left stays true, and
                // the result is FULL_OUTER.
                setJoinType(combineJoinType(oldJoinType, VQBJoinType.RIGHT, !isChecked()));
                if (getEditorPart() != null) {
                    getEditorPart().scheduleQueryGenerator();
                }
            }

            @Override
            public boolean isChecked()
            {
                return isIncludeDataFromRightTable(oldJoinType);
            }
        });
        menu.add(new Separator());
    }

    public void updateJoinType() {
        List children = getFigure().getChildren();
        // This only works while the midpoint icon label is the connection's single child; with any
        // other child count the icon stays as it was.
        if (children.size() == 1 && children.get(0) instanceof Label iconLabel) {
            iconLabel.setIcon(DBeaverIcons.getImage(getJoinIcon()));
        }
    }

    private VQBEditorPart getEditorPart() {
        // The cast requires the diagram to be hosted by a VQBEditorPart.
        return (VQBEditorPart) getDiagramPart().getEditor();
    }

    private static boolean isIncludeDataFromLeftTable(VQBJoinType type) {
        // FULL_OUTER counts as keeping both sides, so it checks both menu items.
        return type == VQBJoinType.LEFT || type == VQBJoinType.FULL_OUTER;
    }

    private static boolean isIncludeDataFromRightTable(VQBJoinType type) {
        return type == VQBJoinType.RIGHT || type == VQBJoinType.FULL_OUTER;
    }

    /**
     * newJoinType names the side being toggled, which takes include while the other side is kept
     * from oldJoinType. SIMPLE, CROSS, NATURAL and INNER count as keeping neither side, so turning
     * a side off from them yields INNER.
     */
    private static VQBJoinType combineJoinType(VQBJoinType oldJoinType, VQBJoinType newJoinType, boolean include)
    {
        boolean left;
        boolean right;
        if (isIncludeDataFromLeftTable(newJoinType)) {
            left = include;
        } else {
            left = isIncludeDataFromLeftTable(oldJoinType);
        }
        if (isIncludeDataFromRightTable(newJoinType)) {
            right = include;
        } else {
            right = isIncludeDataFromRightTable(oldJoinType);
        }
        if (left && right) return VQBJoinType.FULL_OUTER;
        if (left) return VQBJoinType.LEFT;
        if (right) return VQBJoinType.RIGHT;
        return VQBJoinType.INNER;
    }

    @Override
    protected AccessibleEditPart getAccessibleEditPart()
    {
        // The accessible part is created lazily and cached in accPart, so later calls reuse the
        // same instance.
        if (accPart == null) {
            accPart = new AccessibleGraphicalEditPart(this) {
                @Override
                public void getName(AccessibleEvent e) {
                    final ERDAssociation association = getAssociation();
                    String result = "";
                    VQBJoinType joinType = getJoinType();
                    result += NLS.bind(
                        VQBMessages.vqb_accessibility_join_part,
                        new Object[] {
                            joinType.getName(),
                            association.getSourceEntity().getName(),
                            association.getTargetEntity().getName()
                        });
                    // Column lists are added only for the types that isVisibleJoin does not always
                    // show. Each attribute is formatted on its own and the results are joined with
                    // no extra separator.
                    if (!VQBJoinType.SIMPLE.equals(joinType)
                        && !VQBJoinType.NATURAL.equals(joinType)
                        && !VQBJoinType.CROSS.equals(joinType)) {
                        StringBuilder sourceString = new StringBuilder();
                        for (ERDEntityAttribute sourceAttribute : association.getSourceAttributes()) {
                            sourceString.append(
                                NLS.bind(VQBMessages.vqb_accessibility_association_part_attribute, sourceAttribute.getName()));
                        }

                        StringBuilder targetString = new StringBuilder();
                        for (ERDEntityAttribute targetAttribute : association.getTargetAttributes()) {
                            targetString.append(
                                NLS.bind(VQBMessages.vqb_accessibility_association_part_attribute, targetAttribute.getName()));
                        }
                        result += NLS.bind(
                            VQBMessages.vqb_accessibility_join_attributes, sourceString, targetString);
                    }
                    e.result = result;
                }
            };
        }
        return accPart;
    }

}
