// Stand-in for the host: describes one editable property.
package org.jkiss.dbeaver.model.preferences;

public interface DBPPropertyDescriptor {

    String getId();

    String getDisplayName();

    String getDescription();

    Object getDefaultValue();
}
