// Stand-in for the host: a preference store.
package org.jkiss.dbeaver.model.preferences;

public interface DBPPreferenceStore {

    boolean getBoolean(String name);

    void setValue(String name, boolean value);

    void setDefault(String name, Object value);
}
