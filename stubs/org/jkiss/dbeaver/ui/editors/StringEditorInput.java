// Stand-in for the host: an editor input holding a text in memory.
package org.jkiss.dbeaver.ui.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class StringEditorInput implements IEditorInput {

    private final String name;
    private final String text;
    private final boolean readOnly;

    /**
     * The encoding argument is not kept in this stub, while DBeaver's input keeps it as the
     * charset of its text.
     */
    public StringEditorInput(String name, String text, boolean readOnly, String encoding) {
        this.name = name;
        this.text = text;
        this.readOnly = readOnly;
    }

    public String getText() {
        return text;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @Override
    public String getToolTipText() {
        return name;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }
}
