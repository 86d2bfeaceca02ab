// Stand-in for the host: a preference change listener.
package org.jkiss.dbeaver.model.preferences;

public interface DBPPreferenceListener {

    class PreferenceChangeEvent {
    }
}
