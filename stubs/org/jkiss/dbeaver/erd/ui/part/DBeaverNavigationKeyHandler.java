// Stand-in for the host: diagram key navigation; the space key also counts as "enter the container".
package org.jkiss.dbeaver.erd.ui.part;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.swt.events.KeyEvent;

public class DBeaverNavigationKeyHandler extends GraphicalViewerKeyHandler {

    public DBeaverNavigationKeyHandler(GraphicalViewer viewer) {
        super(viewer);
    }

    protected boolean additionalAcceptIntoContainer(KeyEvent event) {
        return event.character == ' ';
    }
}
