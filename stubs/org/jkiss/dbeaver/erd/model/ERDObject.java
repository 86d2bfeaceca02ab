// Stand-in for the host: base of the diagram model objects (object, user data, change listeners).
package org.jkiss.dbeaver.erd.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jkiss.dbeaver.model.DBPNamedObject;
import org.jkiss.dbeaver.model.struct.DBSObject;

public abstract class ERDObject<T extends DBSObject> implements DBPNamedObject {

    private final T object;
    private Object userData;
    private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();

    protected ERDObject(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    @Override
    public String getName() {
        return object == null ? null : object.getName();
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners.remove(listener);
    }

    public void firePropertyChange(String property, Object oldValue, Object newValue) {
        PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldValue, newValue);
        for (PropertyChangeListener listener : listeners) {
            listener.propertyChange(event);
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
