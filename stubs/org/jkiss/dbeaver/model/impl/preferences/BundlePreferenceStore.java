// Stand-in for the host: in-memory preferences shared by all stores of one bundle.
package org.jkiss.dbeaver.model.impl.preferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.osgi.framework.Bundle;

public class BundlePreferenceStore implements DBPPreferenceStore {

    /**
     * Values stay in these static in-memory maps and are never saved, while the host store reads
     * and writes the bundle's Eclipse preferences.
     */
    private static final Map<Bundle, Map<String, Object>> VALUES = Collections.synchronizedMap(new HashMap<>());
    private static final Map<Bundle, Map<String, Object>> DEFAULTS = Collections.synchronizedMap(new HashMap<>());

    private final Map<String, Object> values;
    private final Map<String, Object> defaults;

    public BundlePreferenceStore(Bundle bundle) {
        this.values = VALUES.computeIfAbsent(bundle, b -> new ConcurrentHashMap<>());
        this.defaults = DEFAULTS.computeIfAbsent(bundle, b -> new ConcurrentHashMap<>());
    }

    @Override
    public boolean getBoolean(String name) {
        Object value = values.getOrDefault(name, defaults.get(name));
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    @Override
    public void setValue(String name, boolean value) {
        values.put(name, value);
    }

    @Override
    public void setDefault(String name, Object value) {
        if (value == null) {
            defaults.remove(name);
        } else {
            defaults.put(name, value);
        }
    }
}
