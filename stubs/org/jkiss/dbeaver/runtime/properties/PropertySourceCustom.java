// Stand-in for the host: a list of property descriptors with their current values.
package org.jkiss.dbeaver.runtime.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class PropertySourceCustom {

    private final List<DBPPropertyDescriptor> properties = new ArrayList<>();
    private final Map<String, Object> values = new HashMap<>();

    public void addProperties(Collection<? extends DBPPropertyDescriptor> descriptors) {
        properties.addAll(descriptors);
    }

    public List<DBPPropertyDescriptor> getProperties() {
        return properties;
    }

    public Object getPropertyValue(DBRProgressMonitor monitor, String id) {
        if (values.containsKey(id)) {
            return values.get(id);
        }
        for (DBPPropertyDescriptor property : properties) {
            if (property.getId().equals(id)) {
                return property.getDefaultValue();
            }
        }
        return null;
    }

    public void setPropertyValue(DBRProgressMonitor monitor, String id, Object value) {
        values.put(id, value);
    }
}
