// Stand-in for the host: a plain property descriptor.
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;

public class PropertyDescriptor implements DBPPropertyDescriptor {

    private final String id;
    private final String displayName;
    private final String description;
    private final Object defaultValue;

    /**
     * The category, required flag, type and valid values are dropped here, while the host's
     * descriptor keeps and reports them.
     */
    public PropertyDescriptor(String category, String id, String displayName, String description, boolean required, Class<?> type, Object defaultValue, Object[] validValues) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }
}
