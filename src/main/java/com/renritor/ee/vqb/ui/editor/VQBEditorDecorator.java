/*
 * Adapts the inherited ERD diagram decoration for the query builder. Entity attributes get
 * checkboxes, per-attribute visibility is turned off, entities get fixed insets and edit parts
 * come from VQBEditPartFactory. The palette gets one drawer holding a selection tool driven by
 * VQBSelectionTool and a table creation tool. Each table it creates is a new ERDEntity bound to
 * the owning editor part's data source, read at the moment of creation.
 */
package com.renritor.ee.vqb.ui.editor;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.palette.CreationToolEntry;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.SelectionToolEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.ui.model.ERDDecoratorDefault;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.ui.DBeaverIcons;

/**
 * VQB diagram decorator
 */
public class VQBEditorDecorator extends ERDDecoratorDefault {

    private static final Log log = Log.getLog(VQBEditorDecorator.class);

    /**
     * Read lazily by the creation factory, so each new table uses whatever data source the editor
     * has at that time.
     */
    private final VQBEditorPart editorPart;

    public VQBEditorDecorator(VQBEditorPart editorPart) {
        this.editorPart = editorPart;
    }

    @Override
    public boolean showCheckboxes() {
        return true;
    }

    @Override
    public boolean supportsAttributeVisibility() {
        return false;
    }

    @Override
    public Insets getDefaultEntityInsets() {
        // Draw2d order is top, left, bottom, right, so entities get 30 px above, 20 px below and
        // 40 px on each side.
        return new Insets(30, 40, 20, 40);
    }

    @Override
    public EditPartFactory createPartFactory() {
        return new VQBEditPartFactory();
    }

    @Override
    public void fillPalette(PaletteRoot paletteRoot, boolean readOnly) {
        // Drawer-1
        PaletteDrawer toolsDrawer = createToolsDrawer(paletteRoot);
        // Selector
        ToolEntry selectedTool = new SelectionToolEntry();
        // Keeps the stock selection entry but swaps in the builder's own tool class.
        selectedTool.setToolClass(VQBSelectionTool.class);
        toolsDrawer.add(selectedTool);
        // Join table
        CreationFactory factory = new CreationFactory() {
            @Override
            public Object getNewObject() {
                // The data source can be null when the host SQL editor is not connected, and the
                // entity is then created without one.
                return new ERDEntity(editorPart.getDataSource());
            }

            @Override
            public Object getObjectType() {
                return "create child";
            }
        };
        toolsDrawer.add(new CreationToolEntry(
            "Add Table",
            "Add joined table",
            factory,
            DBeaverIcons.getImageDescriptor(DBIcon.TREE_TABLE),
            DBeaverIcons.getImageDescriptor(DBIcon.TREE_TABLE)));

        // Set default tool
        paletteRoot.setDefaultEntry(selectedTool);
    }

}
