// Stand-in for the host: a tree content provider over a collection or array input.
package org.jkiss.dbeaver.ui.controls;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class TreeContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof Collection<?> collection) {
            return collection.toArray();
        }
        return inputElement instanceof Object[] array ? array : new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        return null;
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        return new Object[0];
    }

    @Override
    public boolean hasChildren(Object element) {
        return false;
    }
}
