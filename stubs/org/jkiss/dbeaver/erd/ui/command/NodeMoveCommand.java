// Stand-in for the host: moves an entity box on the diagram.
package org.jkiss.dbeaver.erd.ui.command;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;
import org.jkiss.dbeaver.erd.ui.part.DiagramPart;
import org.jkiss.dbeaver.erd.ui.part.EntityPart;

public class NodeMoveCommand extends Command {

    private final EntityPart part;
    private final DiagramPart diagramPart;
    private final Point newLocation;
    private Point oldLocation;

    public NodeMoveCommand(EntityPart part, Point newLocation) {
        this.part = part;
        this.diagramPart = (DiagramPart) part.getParent();
        this.newLocation = newLocation;
    }

    @Override
    public void execute() {
        oldLocation = diagramPart.getEntityLocation(part.getEntity());
        move(newLocation);
    }

    @Override
    public void undo() {
        move(oldLocation);
    }

    private void move(Point location) {
        diagramPart.setEntityLocation(part.getEntity(), location);
        part.refresh();
    }
}
