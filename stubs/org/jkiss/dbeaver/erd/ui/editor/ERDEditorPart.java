// Stand-in for the host: the diagram editor (GEF viewer, edit domain, palette tool bar, loading).
package org.jkiss.dbeaver.erd.ui.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.AutoexposeHelper;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.jkiss.dbeaver.erd.model.ERDContentProvider;
import org.jkiss.dbeaver.erd.ui.model.ERDDecorator;
import org.jkiss.dbeaver.erd.ui.model.EntityDiagram;
import org.jkiss.dbeaver.erd.ui.part.DBeaverNavigationKeyHandler;
import org.jkiss.dbeaver.erd.ui.part.DiagramPart;
import org.jkiss.dbeaver.erd.ui.part.EntityPart;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.load.DatabaseLoadService;
import org.jkiss.dbeaver.ui.ILoadVisualizer;
import org.jkiss.dbeaver.ui.LoadingJob;

public abstract class ERDEditorPart extends EditorPart {

    protected LoadingJob<EntityDiagram> diagramLoadingJob;

    private ERDContentProvider contentProvider;
    private ERDDecorator decorator;
    private DefaultEditDomain editDomain;
    private ERDGraphicalViewer viewer;
    private Label errorLabel;
    private boolean dirty;

    protected abstract ERDContentProvider createContentProvider();

    protected abstract ERDDecorator createDecorator();

    protected abstract void loadDiagram(boolean refreshMetadata);

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInput(input);
    }

    @Override
    public void createPartControl(Composite parent) {
        contentProvider = createContentProvider();
        decorator = createDecorator();
        editDomain = new DefaultEditDomain(this);

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = layout.marginHeight = layout.verticalSpacing = 0;
        composite.setLayout(layout);

        errorLabel = new Label(composite, SWT.WRAP);
        errorLabel.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
        errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        setErrorMessage(null);

        PaletteRoot paletteRoot = new PaletteRoot();
        decorator.fillPalette(paletteRoot, isReadOnly());
        ToolBar paletteBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
        paletteBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        addPaletteItems(paletteBar, paletteRoot);
        if (paletteRoot.getDefaultEntry() != null) {
            editDomain.setDefaultTool(paletteRoot.getDefaultEntry().createTool());
        }

        viewer = new ERDGraphicalViewer(this);
        viewer.createControl(composite);
        viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.getControl().setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        editDomain.addViewer(viewer);
        viewer.setRootEditPart(new ScalableFreeformRootEditPart() {
            // Other keys would reach the OSGi adapter manager, which does not run here.
            @Override
            public Object getAdapter(Class key) {
                return key == AutoexposeHelper.class || key == AccessibleEditPart.class ? super.getAdapter(key) : null;
            }
        });
        viewer.setEditPartFactory(decorator.createPartFactory());
        viewer.setKeyHandler(new DBeaverNavigationKeyHandler(viewer));
        editDomain.loadDefaultTool();

        MenuManager menuManager = new MenuManager();
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(manager -> {
            List<?> selection = viewer.getSelectedEditParts();
            if (!selection.isEmpty() && selection.get(0) instanceof IMenuListener listener) {
                listener.menuAboutToShow(manager);
            }
        });
        viewer.setContextMenu(menuManager);
        // The pop-up takes the right button's release; it is handed on to the canvas, or GEF's
        // dispatcher would still hold the button down at the next click.
        Control control = viewer.getControl();
        control.getMenu().addListener(SWT.Hide, e -> {
            Event release = new Event();
            release.button = 3;
            Point location = control.toControl(control.getDisplay().getCursorLocation());
            release.x = location.x;
            release.y = location.y;
            control.notifyListeners(SWT.MouseUp, release);
        });

        ERDEditorAdapter.register(composite, this);
        registerDropTargetListeners(viewer);
    }

    private void addPaletteItems(ToolBar toolBar, PaletteContainer container) {
        for (Object child : container.getChildren()) {
            if (child instanceof PaletteContainer childContainer) {
                addPaletteItems(toolBar, childContainer);
            } else if (child instanceof ToolEntry entry) {
                ToolItem item = new ToolItem(toolBar, SWT.PUSH);
                item.setText(entry.getLabel());
                item.setToolTipText(entry.getDescription());
                item.addListener(SWT.Selection, e -> editDomain.setActiveTool(entry.createTool()));
            }
        }
    }

    protected void registerDropTargetListeners(GraphicalViewer viewer) {
    }

    protected boolean hasProgressControl() {
        return true;
    }

    public boolean isReadOnly() {
        return false;
    }

    public DBPDataSource getDataSource() {
        return null;
    }

    public ERDContentProvider getContentProvider() {
        return contentProvider;
    }

    public ERDDecorator getDecorator() {
        return decorator;
    }

    public GraphicalViewer getViewer() {
        return viewer;
    }

    public CommandStack getCommandStack() {
        return editDomain.getCommandStack();
    }

    public Control getGraphicalControl() {
        return viewer.getControl();
    }

    public DiagramPart getDiagramPart() {
        return viewer == null ? null : (DiagramPart) viewer.getContents();
    }

    public EntityDiagram getDiagram() {
        DiagramPart diagramPart = getDiagramPart();
        return diagramPart == null ? null : diagramPart.getDiagram();
    }

    public void setErrorMessage(String message) {
        if (errorLabel == null || errorLabel.isDisposed()) {
            return;
        }
        errorLabel.setText(message == null ? "" : message);
        errorLabel.setVisible(message != null);
        ((GridData) errorLabel.getLayoutData()).exclude = message == null;
        errorLabel.getParent().layout(true, true);
    }

    public void refreshDiagram(boolean force, boolean refreshMetadata) {
        if (viewer == null || viewer.getControl().isDisposed()) {
            return;
        }
        DiagramPart diagramPart = getDiagramPart();
        if (diagramPart == null) {
            viewer.setContents(new EntityDiagram(null, "Diagram", contentProvider, decorator));
            return;
        }
        diagramPart.refresh();
        for (EntityPart entityPart : diagramPart.getEntityParts()) {
            entityPart.refresh();
            for (Object child : new ArrayList<Object>(entityPart.getChildren())) {
                ((EditPart) child).refresh();
            }
        }
    }

    public void fillDefaultEditorContributions(IContributionManager manager) {
        manager.add(new Action("Undo") {
            @Override
            public void run() {
                if (getCommandStack().canUndo()) {
                    getCommandStack().undo();
                }
            }
        });
        manager.add(new Action("Redo") {
            @Override
            public void run() {
                if (getCommandStack().canRedo()) {
                    getCommandStack().redo();
                }
            }
        });
        manager.add(new Action("Arrange") {
            @Override
            public void run() {
                if (getDiagramPart() != null) {
                    getDiagramPart().rearrangeDiagram();
                }
            }
        });
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        if (this.dirty != dirty) {
            this.dirty = dirty;
            firePropertyChange(PROP_DIRTY);
        }
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public void setFocus() {
        if (viewer != null) {
            viewer.getControl().setFocus();
        }
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == EditDomain.class || adapter == DefaultEditDomain.class) {
            return adapter.cast(editDomain);
        } else if (adapter == GraphicalViewer.class || adapter == EditPartViewer.class) {
            return adapter.cast(viewer);
        } else if (adapter == CommandStack.class) {
            return adapter.cast(getCommandStack());
        }
        return super.getAdapter(adapter);
    }

    protected class DiagramLoaderVisualizer implements ILoadVisualizer<EntityDiagram> {

        private final Composite control;

        public DiagramLoaderVisualizer(DatabaseLoadService<EntityDiagram> loadService, Composite control) {
            // The load service is ignored in this stub, so no progress is shown while the diagram
            // loads, unlike DBeaver's visualizer, which uses it to drive a progress panel.
            this.control = control;
        }

        @Override
        public void completeLoading(EntityDiagram diagram) {
            if (diagram == null || control.isDisposed()) {
                return;
            }
            viewer.setContents(diagram);
            getDiagramPart().rearrangeDiagram();
            finishLoading();
        }

        protected void finishLoading() {
        }
    }
}
