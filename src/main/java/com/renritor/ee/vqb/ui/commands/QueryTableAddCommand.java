/*
 * Adds dropped tables to the query builder diagram after checking that they belong to the query's
 * connection and are not already present. Whenever the base command adds or removes an entity,
 * VQBUtils brings the SELECT statement in line with the change.
 */
package com.renritor.ee.vqb.ui.commands;

import com.renritor.ee.vqb.VQBConstants;
import com.renritor.ee.vqb.VQBUtils;
import com.renritor.ee.vqb.VQBFeatures;
import com.renritor.ee.vqb.internal.ui.VQBMessages;
import com.renritor.ee.vqb.internal.ui.VQBUIActivator;
import com.renritor.ee.vqb.ui.builder.VQBQueryInfo;

import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.osgi.util.NLS;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.erd.ui.command.EntityAddCommand;
import org.jkiss.dbeaver.erd.ui.part.DiagramPart;
import org.jkiss.utils.CommonUtils;

public class QueryTableAddCommand extends EntityAddCommand {

    private final VQBQueryInfo queryInfo;

    public QueryTableAddCommand(DiagramPart diagram, List<ERDEntity> entities, Point location) {
        super(diagram, entities, location);
        // Query info is captured once, at construction, from the diagram part; a null result turns
        // execute into a no-op.
        queryInfo = VQBUtils.getQueryInfo(getDiagram());
    }

    @Override
    protected void handleEntityChange(ERDEntity entity, boolean remove) {
        super.handleEntityChange(entity, remove);
        // Every entity change the base command reports, in either direction, is applied to the
        // statement using the current preferences.
        VQBUtils.handleEntityChange(getDiagram().getDiagram(), queryInfo, entity, remove);
    }

    @Override
    public void execute() {
        if (queryInfo == null) {
            return;
        }
        DBPDataSource dataSource = queryInfo.getQuery().getDataSource();
        // Validation runs only when the query has a data source; otherwise the entities are added
        // without checks.
        if (dataSource != null) {
            boolean isAliasAlways = VQBUIActivator.getDefault().getPreferences().getBoolean(VQBConstants.PREF_ADD_ALIAS_ALWAYS);
            for (ERDEntity entity : entities) {
                // Check for the same data source
                DBPDataSource eds = entity.getDataSource();
                // An entity without its own data source falls back to the data source of its
                // underlying database object.
                if (eds == null && entity.getObject() != null) {
                    eds = entity.getObject().getDataSource();
                }
                // Data sources are compared by identity; one table from another connection aborts
                // the whole drop, so none of the entities are added.
                if (eds != null && eds != dataSource) {
                    DBWorkbench.getPlatformUI().showError(
                        VQBMessages.query_builder_wrong_connection_title,
                        NLS.bind(VQBMessages.query_builder_wrong_connection, entity.getObject().getDataSource().getName(), dataSource.getName()));
                    return;
                }
                // Check for duplicates
                List<ERDEntity> diagramEntities = getDiagram().getDiagram().getEntities();
                if (!CommonUtils.isEmpty(diagramEntities)) {
                    // With the always-add-aliases preference on, a table already in the diagram
                    // may be added again; otherwise the drop is refused.
                    if (!isAliasAlways && diagramEntities.contains(entity)) {
                        DBWorkbench.getPlatformUI().showError(
                            VQBMessages.query_builder_duplicate_table_title,
                            VQBMessages.query_builder_duplicate_table);
                        return;
                    }
                }
            }
            VQBFeatures.VQB_ADD_ENTITY.use();
        }
        super.execute();
    }
}
