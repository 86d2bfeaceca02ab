// Stand-in for the host: checks or unchecks a column of an entity box.
package org.jkiss.dbeaver.erd.ui.command;

import org.eclipse.gef.commands.Command;
import org.jkiss.dbeaver.erd.ui.part.AttributePart;

public class AttributeCheckCommand<PART extends AttributePart> extends Command {

    protected final PART part;
    private final boolean newValue;
    private boolean oldValue;

    public AttributeCheckCommand(PART part, boolean newValue) {
        this.part = part;
        this.newValue = newValue;
    }

    public Boolean getOldValue() {
        return oldValue;
    }

    public Boolean getNewValue() {
        return newValue;
    }

    @Override
    public void execute() {
        oldValue = part.getAttribute().isChecked();
        setChecked(newValue);
    }

    @Override
    public void undo() {
        setChecked(oldValue);
    }

    private void setChecked(boolean checked) {
        part.getAttribute().setChecked(checked);
        if (part.getFigure().getCheckBox() != null) {
            part.getFigure().getCheckBox().setSelected(checked);
        }
    }
}
