// Stand-in for the host: an editor site nested in another one; it delegates to it but keeps its own selection provider.
package org.jkiss.dbeaver.ui.editors;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

@SuppressWarnings("deprecation")
public class SubEditorSite implements IEditorSite {

    private final IEditorSite parent;
    private ISelectionProvider selectionProvider;

    public SubEditorSite(IEditorSite parent) {
        this.parent = parent;
    }

    @Override
    public IEditorActionBarContributor getActionBarContributor() {
        return parent.getActionBarContributor();
    }

    @Override
    public IActionBars getActionBars() {
        return parent.getActionBars();
    }

    /**
     * All four registerContextMenu overloads do nothing in this stub, while DBeaver's sub-site
     * hands the menu on to its parent site.
     */
    @Override
    public void registerContextMenu(MenuManager menuManager, ISelectionProvider selectionProvider, boolean includeEditorInput) {
    }

    @Override
    public void registerContextMenu(String menuId, MenuManager menuManager, ISelectionProvider selectionProvider, boolean includeEditorInput) {
    }

    @Override
    public void registerContextMenu(String menuId, MenuManager menuManager, ISelectionProvider selectionProvider) {
    }

    @Override
    public void registerContextMenu(MenuManager menuManager, ISelectionProvider selectionProvider) {
    }

    @Override
    public String getId() {
        return parent.getId();
    }

    @Override
    public String getPluginId() {
        return parent.getPluginId();
    }

    @Override
    public String getRegisteredName() {
        return parent.getRegisteredName();
    }

    @Override
    public IKeyBindingService getKeyBindingService() {
        return parent.getKeyBindingService();
    }

    @Override
    public IWorkbenchPart getPart() {
        return parent.getPart();
    }

    @Override
    public IWorkbenchPage getPage() {
        return parent.getPage();
    }

    @Override
    public ISelectionProvider getSelectionProvider() {
        return selectionProvider;
    }

    @Override
    public void setSelectionProvider(ISelectionProvider provider) {
        this.selectionProvider = provider;
    }

    @Override
    public Shell getShell() {
        return parent.getShell();
    }

    @Override
    public IWorkbenchWindow getWorkbenchWindow() {
        return parent.getWorkbenchWindow();
    }

    @Override
    public <T> T getService(Class<T> api) {
        return parent.getService(api);
    }

    @Override
    public boolean hasService(Class<?> api) {
        return parent.hasService(api);
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return parent.getAdapter(adapter);
    }
}
