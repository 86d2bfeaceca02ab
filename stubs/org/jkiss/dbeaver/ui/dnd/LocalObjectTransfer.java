// Stand-in for the host: a drag-and-drop transfer that hands an object over inside this process.
package org.jkiss.dbeaver.ui.dnd;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public abstract class LocalObjectTransfer<T> extends ByteArrayTransfer {

    private T object;

    protected LocalObjectTransfer() {
    }

    @SuppressWarnings("unchecked")
    public void setObject(Object object) {
        this.object = (T) object;
    }

    @Override
    protected void javaToNative(Object object, TransferData transferData) {
        setObject(object);
        if (isSupportedType(transferData)) {
            super.javaToNative(new byte[]{1}, transferData);
        }
    }

    @Override
    protected Object nativeToJava(TransferData transferData) {
        return object;
    }
}
