// Stand-in for the host: an entity box (title over a column of attribute rows).
package org.jkiss.dbeaver.erd.ui.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.ui.editor.ERDThemeSettings;
import org.jkiss.dbeaver.erd.ui.editor.ERDViewStyle;
import org.jkiss.dbeaver.erd.ui.model.EntityDiagram;
import org.jkiss.dbeaver.erd.ui.part.EntityPart;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.utils.CommonUtils;

public class EntityFigure extends Figure {

    private final EntityPart part;
    private final Label titleLabel = new Label();
    private final Figure columnsFigure = new Figure();

    public EntityFigure(EntityPart part) {
        this.part = part;
        ToolbarLayout layout = new ToolbarLayout();
        layout.setStretchMinorAxis(true);
        setLayoutManager(layout);
        setBorder(new LineBorder(ERDThemeSettings.instance.linesForeground, 1));
        setOpaque(true);
        setBackgroundColor(ColorConstants.white);

        titleLabel.setBorder(new MarginBorder(3, 6, 3, 6));
        titleLabel.setOpaque(true);
        titleLabel.setBackgroundColor(ColorConstants.lightGray);
        add(titleLabel);

        ToolbarLayout columnsLayout = new ToolbarLayout();
        columnsLayout.setStretchMinorAxis(true);
        columnsFigure.setLayoutManager(columnsLayout);
        columnsFigure.setBorder(new MarginBorder(new Insets(2, 4, 2, 6)));
        add(columnsFigure);
        updateTitle();
    }

    public IFigure getColumnsFigure() {
        return columnsFigure;
    }

    public void updateTitle() {
        ERDEntity entity = part.getEntity();
        EntityDiagram diagram = part.getDiagram();
        String title = entity.getObject() != null && diagram.hasAttributeStyle(ERDViewStyle.ENTITY_FQN)
            ? DBUtils.getObjectFullName(entity.getObject(), DBPEvaluationContext.UI)
            : entity.getName();
        if (!CommonUtils.isEmpty(entity.getAlias())) {
            title += " " + entity.getAlias();
        }
        titleLabel.setText(title);
    }
}
