/*
 * Builds the query builder's settings panel: a left column of tabs for columns, conditions, joins,
 * sorting and other settings, and a SQL preview editor that shares the host editor's execution
 * context. The active tab fills a vertical toolbar. The presentation calls refreshPanelElements
 * after parsing, and refreshFromStatement regenerates the statement, refreshes the tabs and
 * reloads the preview. Whether the preview is hidden is stored in dialog settings and restored
 * when the panel is created.
 */
package com.renritor.ee.vqb.ui.editor.panel;

import com.renritor.ee.vqb.internal.ui.VQBMessages;
import com.renritor.ee.vqb.ui.editor.VQBEditorPresentation;
import com.renritor.ee.vqb.ui.builder.VQBQueryInfo;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.CustomSashForm;
import org.jkiss.dbeaver.ui.controls.folders.ITabbedFolder;
import org.jkiss.dbeaver.ui.controls.folders.TabbedFolderComposite;
import org.jkiss.dbeaver.ui.controls.folders.TabbedFolderInfo;
import org.jkiss.dbeaver.ui.editors.StringEditorInput;
import org.jkiss.dbeaver.ui.editors.SubEditorSite;
import org.jkiss.dbeaver.ui.editors.TextEditorUtils;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditorBase;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditorPresentation;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditorPresentationPanel;
import org.jkiss.dbeaver.utils.GeneralUtils;

public class VQBEditorQueryPanel implements SQLEditorPresentationPanel {

    static public final String FOLDER_ID_PROPERTIES = "properties"; //$NON-NLS-1$
    static public final String FOLDER_ID_SELECT = "select";
    static public final String FOLDER_ID_WHERE = "where";
    static public final String FOLDER_ID_JOINS = "joins";
    static public final String FOLDER_ID_ORDER_BY = "orderBy";
    static public final String FOLDER_ID_OTHER = "other";

    static public final String PANEL_ID = "vqb_settings";

    /**
     * One shared settings section for all panels; it keeps the "previewHidden" flag between
     * sessions.
     */
    public static IDialogSettings getPanelSettings() {
        return UIUtils.getDialogSettings("DBeaver.VQBEditorQueryPanel");
    }

    /**
     * All four fields are set in createPanel, and the other methods dereference them without null
     * checks.
     */
    private VQBEditorPresentation vqbPresentation;
    private CustomSashForm panelDivider;
    private SQLEditorBase previewEditor;
    private ToolBarManager panelsToolbar;
    private TabbedFolderComposite folderList;

    @Override
    public Control createPanel(Composite parent, SQLEditor editor, SQLEditorPresentation presentation) {
        this.vqbPresentation = (VQBEditorPresentation) presentation;
        // The tabs column is created first and becomes the divider's first child, with the preview
        // to its right.
        this.panelDivider = UIUtils.createPartDivider(vqbPresentation.getSQLEditor(), parent, SWT.HORIZONTAL);
        panelDivider.setShowBorders(true);

        // Create panels frame
        Composite leftSide = UIUtils.createPlaceholder(panelDivider, 2);
        folderList = new TabbedFolderComposite(leftSide, SWT.LEFT | SWT.SINGLE);

        // The array order is the tab order. Each id is what switchFolder and editElement look tabs
        // up by.
        TabbedFolderInfo[] folders = {
            new TabbedFolderInfo(FOLDER_ID_SELECT, "Columns", UIIcon.CONFIGURATION, "SELECT items/columns", false,
                new VQBPanelQuerySelectItems(vqbPresentation)),
            new TabbedFolderInfo(FOLDER_ID_WHERE, "Where", UIIcon.CONFIGURATION, "WHERE conditions", false,
                new VQBPanelQueryWhere(vqbPresentation)),
            new TabbedFolderInfo(FOLDER_ID_JOINS, "Joins", UIIcon.CONFIGURATION, "Tables participating in query", false,
                new VQBPanelQueryJoins(vqbPresentation)),
            new TabbedFolderInfo(FOLDER_ID_ORDER_BY, "Sorting", UIIcon.CONFIGURATION, "ORDER BY conditions", false,
                new VQBPanelQueryOrderBy(vqbPresentation)),
            new TabbedFolderInfo(FOLDER_ID_OTHER, "Miscellaneous", UIIcon.CONFIGURATION, "Miscellaneous query settings (offset, limit, etc))", false,
                new VQBPanelProperties(vqbPresentation))
        };
        folderList.setFolders(PANEL_ID, folders);
        folderList.setLayoutData(new GridData(GridData.FILL_BOTH));
        panelsToolbar = new ToolBarManager(SWT.VERTICAL);
        ToolBar toolBar = panelsToolbar.createControl(leftSide);
        GridData gd = new GridData(GridData.FILL_VERTICAL);
        gd.horizontalIndent = 3;
        gd.verticalIndent = 3;
        toolBar.setLayoutData(gd);
        // Rebuild the toolbar with the contributions of the newly active folder
        folderList.addFolderListener(folderId -> {
            // Clearing first ensures a previous tab's contributions never stay on the toolbar.
            panelsToolbar.removeAll();
            ITabbedFolder activeFolder = folderList.getActiveFolder();
            // Tabs that are not VQBPanelQueryElements leave the toolbar empty.
            if (activeFolder instanceof VQBPanelQueryElements) {
                ((VQBPanelQueryElements) activeFolder).fillPanelContributions(panelsToolbar);
            }
            panelsToolbar.update(true);
        });
        // Falls back to the columns tab when setFolders leaves no tab active.
        if (folderList.getActiveFolder() == null) {
            folderList.switchFolder(FOLDER_ID_SELECT);
        }

        createPreviewPanel(panelDivider);

        // Child 0 is the tabs column, the same control togglePreview maximizes through
        // folderList.getParent(), so the restored and toggled states agree.
        if (getPanelSettings().getBoolean("previewHidden")) {
            panelDivider.setMaximizedControl(panelDivider.getChildren()[0]);
        }

        return panelDivider;
    }

    private void createPreviewPanel(CustomSashForm parent) {
        // The preview has no connection of its own; it returns whatever execution context the host
        // editor currently has.
        previewEditor = new SQLEditorBase() {
            @Override
            public DBCExecutionContext getExecutionContext() {
                return vqbPresentation.getSQLEditor().getExecutionContext();
            }
        };
        IEditorInput previewInput = createQueryInput();
        try {
            previewEditor.init(new SubEditorSite(vqbPresentation.getSQLEditor().getEditorSite()), previewInput);
            previewEditor.createPartControl(parent);
            previewEditor.reloadSyntaxRules();
        } catch (PartInitException e) {
            DBWorkbench.getPlatformUI().showError(VQBMessages.query_builder_create_error_title, VQBMessages.query_builder_sql_preview_error, e);
        }
        TextEditorUtils.enableHostEditorKeyBindingsSupport(vqbPresentation.getSQLEditor().getSite(), previewEditor.getTextViewer().getTextWidget());
        // The preview editor is disposed together with the divider that hosts it.
        parent.addDisposeListener(e -> previewEditor.dispose());
    }

    /**
     * Builds a fresh input from the current query text, or empty text when no query info exists.
     */
    private IEditorInput createQueryInput() {
        VQBQueryInfo queryInfo = vqbPresentation.getVQBEditor().getQueryInfo();
        return new StringEditorInput(
            "SQL Preview",
            queryInfo == null ? "" : queryInfo.getQuery().getText(),
            true,
            GeneralUtils.getDefaultFileEncoding());
    }

    public SQLEditorBase getPreviewEditor() {
        return previewEditor;
    }

    public TabbedFolderComposite getFolderList() {
        return folderList;
    }

    @Override
    public void activatePanel() {

    }

    @Override
    public void deactivatePanel() {

    }

    /**
     * Re-evaluates the state of the tab toolbar's contribution items.
     */
    public void refreshActions() {
        UIUtils.updateContributionItems(panelsToolbar);
    }

    /**
     * Does nothing without query info. Otherwise it regenerates the statement, refreshes the tabs
     * only when asked, then swaps in a new preview input built from the regenerated text.
     */
    public void refreshFromStatement(boolean refreshPanels) {
        VQBQueryInfo queryInfo = vqbPresentation.getVQBEditor().getQueryInfo();
        if (queryInfo == null) {
            return;
        }

        queryInfo.refreshStatement(true);

        if (refreshPanels) {
            refreshPanelElements();
        }

        previewEditor.setInput(createQueryInput());
        previewEditor.reloadSyntaxRules();
    }

    @SuppressWarnings("rawtypes")
    public void refreshPanelElements() {
        // Only tabs whose contents are VQBPanelQueryElements are refreshed.
        for (TabbedFolderInfo folder : folderList.getFolders()) {
            if (folder.getContents() instanceof VQBPanelQueryElements) {
                ((VQBPanelQueryElements) folder.getContents()).refreshElementsFromStatement();
            }
        }
    }

    public void updateActions() {
        UIUtils.updateContributionItems(panelsToolbar);
    }

    /**
     * Hiding the preview is done by maximizing the tabs column, so the preview is visible exactly
     * when nothing is maximized.
     */
    public boolean isPreviewVisible() {
        return panelDivider.getMaximizedControl() == null;
    }

    /**
     * Switches between the tabs column alone and both sides, then stores the new state for the
     * next panel creation.
     */
    public void togglePreview() {
        if (panelDivider.getMaximizedControl() == null) {
            panelDivider.setMaximizedControl(folderList.getParent());
        } else {
            panelDivider.setMaximizedControl(null);
        }
        getPanelSettings().put("previewHidden", panelDivider.getMaximizedControl() != null);
    }

    /**
     * Brings the panel up as a side effect and returns false if the editor could not show it.
     */
    public boolean isTextEditMode() {
        if (!vqbPresentation.getSQLEditor().showPresentationPanel(this)) {
            return false;
        }
        ITabbedFolder activeFolder = folderList.getActiveFolder();
        return (activeFolder instanceof VQBPanelQueryElements) && ((VQBPanelQueryElements) activeFolder).isTextEditMode();
    }

    public void toggleEditMode() {
        if (!vqbPresentation.getSQLEditor().showPresentationPanel(this)) {
            return;
        }
        ITabbedFolder activeFolder = folderList.getActiveFolder();
        if (activeFolder instanceof VQBPanelQueryElements) {
            ((VQBPanelQueryElements) activeFolder).toggleEditMode();
        }
    }

    /**
     * Shows the panel, switches to the tab with the given FOLDER_ID value, and hands the element
     * to that tab for editing.
     */
    public void editElement(String folderId, Object element) {
        if (!vqbPresentation.getSQLEditor().showPresentationPanel(this)) {
            return;
        }
        folderList.switchFolder(folderId);
        ITabbedFolder activeFolder = folderList.getActiveFolder();
        if (activeFolder instanceof VQBPanelQueryElements) {
            ((VQBPanelQueryElements) activeFolder).editElement(element);
        }
    }
}
