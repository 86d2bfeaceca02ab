// Stand-in for the host: fills entities and creates associations for a diagram.
package org.jkiss.dbeaver.erd.model;

import java.util.List;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;

public interface ERDContentProvider {

    boolean allowEntityDuplicates();

    void fillEntityFromObject(DBRProgressMonitor monitor, ERDDiagram diagram, List<ERDEntity> otherEntities, ERDEntity entity);

    ERDAssociation createAutoAssociation(ERDContainer container, DBSEntityAssociation association, ERDEntity sourceEntity, ERDEntity targetEntity, boolean reflect);
}
