// Stand-in for the host: a column as a drop target for other columns (subclasses answer getAddCommand).
package org.jkiss.dbeaver.erd.ui.policy;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ContainerEditPolicy;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.GroupRequest;

public class AttributeContainerEditPolicy extends ContainerEditPolicy {

    @Override
    public EditPart getTargetEditPart(Request request) {
        return RequestConstants.REQ_ADD.equals(request.getType()) ? getHost() : null;
    }

    @Override
    protected Command getAddCommand(GroupRequest request) {
        return null;
    }

    @Override
    protected Command getCreateCommand(CreateRequest request) {
        return null;
    }
}
