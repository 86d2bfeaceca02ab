// Stand-in for the host: diagram key navigation; the space key also counts as "enter the container", Delete deletes the selection.
package org.jkiss.dbeaver.erd.ui.part;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

public class DBeaverNavigationKeyHandler extends GraphicalViewerKeyHandler {

    public DBeaverNavigationKeyHandler(GraphicalViewer viewer) {
        super(viewer);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.keyCode == SWT.DEL) {
            GroupRequest request = new GroupRequest(RequestConstants.REQ_DELETE);
            request.setEditParts(getViewer().getSelectedEditParts());
            CompoundCommand command = new CompoundCommand();
            for (Object part : getViewer().getSelectedEditParts()) {
                command.add(((EditPart) part).getCommand(request));
            }
            if (!command.isEmpty() && command.canExecute()) {
                getViewer().getEditDomain().getCommandStack().execute(command.unwrap());
            }
            return true;
        }
        return super.keyPressed(event);
    }

    protected boolean additionalAcceptIntoContainer(KeyEvent event) {
        return event.character == ' ';
    }
}
