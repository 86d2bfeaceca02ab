// Stand-in for the host: one attribute row (check box when the decorator shows them, and a label).
package org.jkiss.dbeaver.erd.ui.figures;

import org.eclipse.draw2d.CheckBox;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;
import org.jkiss.dbeaver.erd.ui.part.AttributePart;

public class AttributeItemFigure extends Figure {

    private final AttributePart part;
    private final CheckBox checkBox;
    private final Label label = new Label();

    public AttributeItemFigure(AttributePart part) {
        this.part = part;
        ToolbarLayout layout = new ToolbarLayout(true);
        layout.setSpacing(3);
        setLayoutManager(layout);
        if (part.getDiagram().getDecorator().showCheckboxes()) {
            checkBox = new CheckBox();
            checkBox.setSelected(getAttribute().isChecked());
            checkBox.addActionListener(e -> part.getViewer().getEditDomain().getCommandStack().execute(
                part.createAttributeCheckCommand(!getAttribute().isChecked())));
            add(checkBox);
        } else {
            checkBox = null;
        }
        label.setLabelAlignment(PositionConstants.LEFT);
        add(label);
        updateLabels();
    }

    public Label getLabel() {
        return label;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public ERDEntityAttribute getAttribute() {
        return part.getAttribute();
    }

    public void updateLabels() {
        label.setText(getAttribute().getName());
    }
}
