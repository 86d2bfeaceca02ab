// Stand-in for the host: the default decorator (no check boxes, selection tool palette).
package org.jkiss.dbeaver.erd.ui.model;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.SelectionToolEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.jkiss.dbeaver.erd.ui.editor.ERDEditPartFactory;

public class ERDDecoratorDefault implements ERDDecorator {

    private boolean hideUnusedColumns;

    @Override
    public boolean showCheckboxes() {
        return false;
    }

    @Override
    public boolean supportsAttributeVisibility() {
        return true;
    }

    @Override
    public Insets getDefaultEntityInsets() {
        return new Insets(20, 20, 10, 20);
    }

    @Override
    public EditPartFactory createPartFactory() {
        return new ERDEditPartFactory();
    }

    /**
     * Only a selection tool is added and readOnly is unused; DBeaver's default decorator also adds
     * a marquee tool, plus connection and note tools unless the diagram is read-only.
     */
    @Override
    public void fillPalette(PaletteRoot paletteRoot, boolean readOnly) {
        ToolEntry selectionTool = new SelectionToolEntry();
        createToolsDrawer(paletteRoot).add(selectionTool);
        paletteRoot.setDefaultEntry(selectionTool);
    }

    protected PaletteDrawer createToolsDrawer(PaletteRoot paletteRoot) {
        PaletteDrawer drawer = new PaletteDrawer("Tools");
        paletteRoot.add(drawer);
        return drawer;
    }

    @Override
    public boolean isHideUnusedColumns() {
        return hideUnusedColumns;
    }

    @Override
    public void setHideUnusedColumns(boolean hideUnusedColumns) {
        this.hideUnusedColumns = hideUnusedColumns;
    }
}
