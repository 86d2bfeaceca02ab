// Stand-in for the host: the diagram's contents part (free-form layer of entity boxes).
package org.jkiss.dbeaver.erd.ui.part;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.AccessibleAnchorProvider;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.AccessibleHandleProvider;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.swt.widgets.Display;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.ui.command.EntityAddCommand;
import org.jkiss.dbeaver.erd.ui.command.EntityRemoveCommand;
import org.jkiss.dbeaver.erd.ui.command.NodeMoveCommand;
import org.jkiss.dbeaver.erd.ui.editor.ERDEditorPart;
import org.jkiss.dbeaver.erd.ui.editor.ERDGraphicalViewer;
import org.jkiss.dbeaver.erd.ui.model.EntityDiagram;

public class DiagramPart extends AbstractGraphicalEditPart implements PropertyChangeListener {

    private static final int MARGIN = 20;
    private static final int GAP = 40;

    private final Map<ERDEntity, Point> locations = new HashMap<>();

    @Override
    protected IFigure createFigure() {
        FreeformLayer layer = new FreeformLayer();
        layer.setLayoutManager(new FreeformLayout());
        layer.setBorder(new MarginBorder(5));
        return layer;
    }

    @Override
    protected void createEditPolicies() {
        installEditPolicy(EditPolicy.LAYOUT_ROLE, new XYLayoutEditPolicy() {
            @Override
            protected EditPolicy createChildEditPolicy(EditPart child) {
                return new NonResizableEditPolicy();
            }

            @Override
            protected Command createChangeConstraintCommand(EditPart child, Object constraint) {
                if (child instanceof EntityPart entityPart && getDiagram().isLayoutManualAllowed()) {
                    return new NodeMoveCommand(entityPart, ((Rectangle) constraint).getLocation());
                }
                return null;
            }

            @Override
            protected Command getCreateCommand(CreateRequest request) {
                if (request.getNewObject() instanceof ERDEntity entity) {
                    return createEntityAddCommand(List.of(entity), ((Rectangle) getConstraintFor(request)).getLocation());
                }
                return null;
            }
        });
    }

    @Override
    public void activate() {
        super.activate();
        getDiagram().addPropertyChangeListener(this);
    }

    @Override
    public void deactivate() {
        getDiagram().removePropertyChangeListener(this);
        super.deactivate();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        runInUI(() -> {
            if (isActive()) {
                refresh();
                if (EntityDiagram.PROP_STYLE.equals(event.getPropertyName())) {
                    for (EntityPart part : getEntityParts()) {
                        part.refresh();
                    }
                }
            }
        });
    }

    @Override
    public Object getAdapter(Class key) {
        return adapt(key, super::getAdapter);
    }

    // GEF's fallback asks the OSGi adapter manager, which does not run here: only GEF's own keys are answered.
    static Object adapt(Class<?> key, Function<Class<?>, Object> superAdapter) {
        boolean known = key == AccessibleEditPart.class || key == AccessibleHandleProvider.class || key == AccessibleAnchorProvider.class;
        return known ? superAdapter.apply(key) : null;
    }

    // GEF 3.2 hands the command stack a one-command CompoundCommand: unwrap it, as later GEF does.
    static DragTracker createDragTracker(EditPart part) {
        return new DragEditPartsTracker(part) {
            @Override
            protected Command getCommand() {
                Command command = super.getCommand();
                return command instanceof CompoundCommand compound ? compound.unwrap() : command;
            }
        };
    }

    static void runInUI(Runnable runnable) {
        if (Display.getCurrent() != null) {
            runnable.run();
        } else {
            Display.getDefault().asyncExec(runnable);
        }
    }

    @Override
    protected List<ERDEntity> getModelChildren() {
        return getDiagram().getEntities();
    }

    public EntityDiagram getDiagram() {
        return (EntityDiagram) getModel();
    }

    public ERDEditorPart getEditor() {
        return ((ERDGraphicalViewer) getViewer()).getEditor();
    }

    public List<EntityPart> getEntityParts() {
        List<EntityPart> parts = new ArrayList<>();
        for (Object child : getChildren()) {
            if (child instanceof EntityPart entityPart) {
                parts.add(entityPart);
            }
        }
        return parts;
    }

    public Command createEntityAddCommand(List<ERDEntity> entities, Point location) {
        return new EntityAddCommand(this, entities, location);
    }

    public Command createEntityDeleteCommand(EntityPart entityPart) {
        return new EntityRemoveCommand(entityPart);
    }

    public Point getEntityLocation(ERDEntity entity) {
        return locations.get(entity);
    }

    public void setEntityLocation(ERDEntity entity, Point location) {
        if (location == null) {
            locations.remove(entity);
        } else {
            locations.put(entity, location.getCopy());
        }
    }

    Point placeEntity(ERDEntity entity) {
        int x = MARGIN;
        for (EntityPart part : getEntityParts()) {
            Point location = locations.get(part.getEntity());
            if (location != null && part.getEntity() != entity) {
                x = Math.max(x, location.x + part.getFigure().getPreferredSize().width + GAP);
            }
        }
        Point location = new Point(x, MARGIN);
        locations.put(entity, location);
        return location;
    }

    /**
     * This stub packs the boxes into rows in child order instead of running the host's graph
     * layout. It wraps at the viewer width, or at 1000 when that width is under 400. For example,
     * with width 1000 and boxes 300 wide, the first three go to x = 20, 360 and 700, since 700 +
     * 300 is not over 1000. The fourth would start at 1040, so it wraps to x = 20 on a new row,
     * placed the tallest box's height plus 40 lower.
     */
    public void rearrangeDiagram() {
        int width = getViewer().getControl().getSize().x;
        if (width < 400) {
            width = 1000;
        }
        int x = MARGIN, y = MARGIN, rowHeight = 0;
        for (EntityPart part : getEntityParts()) {
            Dimension size = part.getFigure().getPreferredSize();
            if (x > MARGIN && x + size.width > width) {
                x = MARGIN;
                y += rowHeight + GAP;
                rowHeight = 0;
            }
            locations.put(part.getEntity(), new Point(x, y));
            x += size.width + GAP;
            rowHeight = Math.max(rowHeight, size.height);
            part.refreshVisuals();
        }
    }
}
