// Stand-in for the host: a bend point change of an association line (bend points are not stored).
package org.jkiss.dbeaver.erd.ui.command;

import org.eclipse.gef.commands.Command;

public class BendpointCommand extends Command {
}
