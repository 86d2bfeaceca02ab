// Stand-in for the host: adds entities to the diagram with their foreign key links (a palette entity first asks for a table).
package org.jkiss.dbeaver.erd.ui.command;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.ListDialog;
import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.model.ERDUtils;
import org.jkiss.dbeaver.erd.ui.model.EntityDiagram;
import org.jkiss.dbeaver.erd.ui.part.DiagramPart;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCTable;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

public class EntityAddCommand extends Command {

    private final DiagramPart diagramPart;
    protected final List<ERDEntity> entities;
    private final Point location;
    private boolean prepared;

    public EntityAddCommand(DiagramPart diagramPart, List<ERDEntity> entities, Point location) {
        this.diagramPart = diagramPart;
        this.entities = new ArrayList<>(entities);
        this.location = location;
    }

    public DiagramPart getDiagram() {
        return diagramPart;
    }

    @Override
    public void execute() {
        EntityDiagram diagram = diagramPart.getDiagram();
        DBRProgressMonitor monitor = new VoidProgressMonitor();
        if (!prepared) {
            prepared = true;
            for (int i = 0; i < entities.size(); i++) {
                ERDEntity entity = entities.get(i);
                if (entity.getObject() == null) {
                    JDBCTable table = chooseTable(entity.getDataSource());
                    entity = table == null ? null : ERDUtils.makeEntityFromObject(monitor, diagram, others(null), table, null);
                }
                if (entity == null || (!diagram.getContentProvider().allowEntityDuplicates() && containsTable(diagram, entity))) {
                    entities.remove(i--);
                } else {
                    entities.set(i, entity);
                }
            }
        }
        Point point = location == null ? null : location.getCopy();
        for (ERDEntity entity : entities) {
            diagram.getContentProvider().fillEntityFromObject(monitor, diagram, others(entity), entity);
            if (point != null) {
                diagramPart.setEntityLocation(entity, point);
                point.translate(30, 30);
            }
            diagram.addEntity(entity, true);
            entity.addModelRelations(monitor, diagram, true, false);
            handleEntityChange(entity, false);
        }
    }

    @Override
    public void undo() {
        EntityDiagram diagram = diagramPart.getDiagram();
        for (ERDEntity entity : entities) {
            handleEntityChange(entity, true);
            List<ERDAssociation> links = new ArrayList<>(entity.getAssociations());
            links.addAll(entity.getReferences());
            for (ERDAssociation association : links) {
                EntityRemoveCommand.unlink(association);
            }
            diagram.removeEntity(entity, true);
        }
    }

    protected void handleEntityChange(ERDEntity entity, boolean remove) {
    }

    private List<ERDEntity> others(ERDEntity entity) {
        List<ERDEntity> others = new ArrayList<>();
        for (ERDEntity e : entities) {
            if (e != entity && e.getObject() != null) {
                others.add(e);
            }
        }
        return others;
    }

    private static boolean containsTable(EntityDiagram diagram, ERDEntity entity) {
        for (ERDEntity e : diagram.getEntities()) {
            if (e.getObject() == entity.getObject()) {
                return true;
            }
        }
        return false;
    }

    private JDBCTable chooseTable(DBPDataSource dataSource) {
        if (!(dataSource instanceof JDBCDataSource jdbcDataSource)) {
            return null;
        }
        ListDialog dialog = new ListDialog(diagramPart.getViewer().getControl().getShell());
        dialog.setTitle("Add table");
        dialog.setMessage("Choose a table of " + dataSource.getName());
        dialog.setContentProvider(ArrayContentProvider.getInstance());
        dialog.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                return DBUtils.getObjectFullName((JDBCTable) element, DBPEvaluationContext.UI);
            }
        });
        List<JDBCTable> tables = jdbcDataSource.getTables();
        dialog.setInput(tables);
        if (!tables.isEmpty()) {
            dialog.setInitialSelections(tables.get(0));
        }
        return dialog.open() == Window.OK && dialog.getResult().length > 0 ? (JDBCTable) dialog.getResult()[0] : null;
    }
}
