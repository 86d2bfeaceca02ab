/*
 * Container policy of a query table box. A table's columns come from its metadata, so nothing can
 * be created inside a box; dropped columns are handled by the column parts.
 */
package com.renritor.ee.vqb.ui.part;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ContainerEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

public class QueryTableContainerEditPolicy extends ContainerEditPolicy {

    @Override
    protected Command getCreateCommand(CreateRequest request) {
        return null;
    }
}
