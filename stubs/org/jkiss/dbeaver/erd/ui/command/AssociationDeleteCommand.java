// Stand-in for the host: removes an association line (undo links it again).
package org.jkiss.dbeaver.erd.ui.command;

import org.eclipse.gef.commands.Command;
import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.ui.part.AssociationPart;

public class AssociationDeleteCommand extends Command {

    protected final AssociationPart part;
    protected final ERDAssociation association;

    public AssociationDeleteCommand(AssociationPart part) {
        this.part = part;
        this.association = part.getAssociation();
    }

    @Override
    public void execute() {
        EntityRemoveCommand.unlink(association);
    }

    @Override
    public void undo() {
        EntityRemoveCommand.link(association);
    }
}
