/*
 * Extends diagram keyboard navigation so that a key press on a focused query column checks or
 * unchecks that column.
 */
package com.renritor.ee.vqb.ui.handlers;

import com.renritor.ee.vqb.ui.part.QueryColumnPart;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.events.KeyEvent;
import org.jkiss.dbeaver.erd.ui.part.DBeaverNavigationKeyHandler;

public class VQBNavigationHandler extends DBeaverNavigationKeyHandler {
    public VQBNavigationHandler(GraphicalViewer graphicalViewer) {
        super(graphicalViewer);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // When the extra accept check matches and focus is on a column, the inverted check state
        // runs as a command on the diagram's command stack, so it can be undone, and the key is
        // consumed. All other keys get the default navigation.
        if (additionalAcceptIntoContainer(event)) {
            if (getFocusEditPart() instanceof QueryColumnPart columnPart) {
                columnPart.getDiagramPart().getViewer().getEditDomain().getCommandStack()
                        .execute(columnPart.createAttributeCheckCommand(!columnPart.getAttribute().isChecked()));
                return true;
            }
        }
        return super.keyPressed(event);
    }
}
