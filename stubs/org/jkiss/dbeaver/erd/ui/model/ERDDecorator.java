// Stand-in for the host: the diagram's look and tools (check boxes, part factory, palette).
package org.jkiss.dbeaver.erd.ui.model;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.palette.PaletteRoot;

public interface ERDDecorator {

    boolean showCheckboxes();

    boolean supportsAttributeVisibility();

    Insets getDefaultEntityInsets();

    EditPartFactory createPartFactory();

    void fillPalette(PaletteRoot paletteRoot, boolean readOnly);

    boolean isHideUnusedColumns();

    void setHideUnusedColumns(boolean hideUnusedColumns);
}
