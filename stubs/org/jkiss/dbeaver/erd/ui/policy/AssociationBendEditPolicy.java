// Stand-in for the host: bend point editing of association lines (produces BendpointCommands).
package org.jkiss.dbeaver.erd.ui.policy;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.BendpointEditPolicy;
import org.eclipse.gef.requests.BendpointRequest;
import org.jkiss.dbeaver.erd.ui.command.BendpointCommand;

public class AssociationBendEditPolicy extends BendpointEditPolicy {

    /**
     * The request is ignored here, so every bend point edit yields an argument-less
     * BendpointCommand; the host builds its command from the request's bend point.
     */
    @Override
    protected Command getCreateBendpointCommand(BendpointRequest request) {
        return new BendpointCommand();
    }

    @Override
    protected Command getDeleteBendpointCommand(BendpointRequest request) {
        return new BendpointCommand();
    }

    @Override
    protected Command getMoveBendpointCommand(BendpointRequest request) {
        return new BendpointCommand();
    }
}
