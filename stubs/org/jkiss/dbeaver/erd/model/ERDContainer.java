// Stand-in for the host: anything holding diagram entities.
package org.jkiss.dbeaver.erd.model;

import java.util.List;

public interface ERDContainer {

    List<ERDEntity> getEntities();
}
