// Stand-in for the host: a line border with rounded corners and an inner margin.
package org.jkiss.dbeaver.erd.ui.figures;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class RoundedLineBorder extends AbstractBorder {

    private final Color color;
    private final int width;
    private final int arc;
    private int margin;

    public RoundedLineBorder(Color color, int width, int arc) {
        this.color = color;
        this.width = width;
        this.arc = arc;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    @Override
    public Insets getInsets(IFigure figure) {
        return new Insets(width + margin);
    }

    @Override
    public void paint(IFigure figure, Graphics graphics, Insets insets) {
        Rectangle rect = getPaintRectangle(figure, insets).getCopy();
        rect.shrink(width / 2, width / 2);
        rect.width -= width % 2 == 0 ? 1 : 0;
        rect.height -= width % 2 == 0 ? 1 : 0;
        graphics.setLineWidth(width);
        graphics.setForegroundColor(color);
        graphics.drawRoundRectangle(rect, arc, arc);
    }
}
