/*
 * Gives query tables a node policy under which drawing a connection between tables makes a
 * JoinCreateCommand. That command is built from the diagram and query info found through the host
 * part.
 */
package com.renritor.ee.vqb.ui.part;

import com.renritor.ee.vqb.VQBUtils;
import com.renritor.ee.vqb.ui.commands.JoinCreateCommand;

import org.jkiss.dbeaver.erd.ui.command.AssociationCreateCommand;
import org.jkiss.dbeaver.erd.ui.policy.EntityConnectionEditPolicy;

/**
 * QueryTableConnectionEditPolicy
 */
public class QueryTableConnectionEditPolicy extends EntityConnectionEditPolicy
{
    @Override
    protected AssociationCreateCommand makeCreateCommand() {
        return new JoinCreateCommand(
            VQBUtils.getDiagram(getHost()),
            VQBUtils.getQueryInfo(getHost()));
    }

}
