// Stand-in for the host: a vertical tab list on the left and the active folder's page on the right.
package org.jkiss.dbeaver.ui.controls.folders;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TabbedFolderComposite extends Composite {

    private final org.eclipse.swt.widgets.List tabList;
    private final Composite pageArea;
    private final StackLayout pageStack = new StackLayout();
    private final List<ITabbedFolderListener> listeners = new ArrayList<>();
    private TabbedFolderInfo[] folders = new TabbedFolderInfo[0];
    private final List<Control> pages = new ArrayList<>();
    private TabbedFolderInfo activeFolder;

    public TabbedFolderComposite(Composite parent, int style) {
        // The style argument is dropped here and the composite always uses SWT.NONE, while
        // DBeaver's composite passes the given style to its superclass.
        super(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        tabList = new org.eclipse.swt.widgets.List(this, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
        tabList.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        tabList.addListener(SWT.Selection, e -> {
            int index = tabList.getSelectionIndex();
            if (index >= 0) {
                switchFolder(folders[index].getId());
            }
        });
        pageArea = new Composite(this, SWT.NONE);
        pageArea.setLayoutData(new GridData(GridData.FILL_BOTH));
        pageArea.setLayout(pageStack);
    }

    public void setFolders(String id, TabbedFolderInfo[] folders) {
        this.folders = folders;
        for (TabbedFolderInfo folder : folders) {
            tabList.add(folder.getText());
            Composite page = new Composite(pageArea, SWT.NONE);
            page.setLayout(new FillLayout());
            folder.getContents().createControl(page);
            pages.add(page);
        }
        layout(true, true);
    }

    public TabbedFolderInfo[] getFolders() {
        return folders;
    }

    public ITabbedFolder getActiveFolder() {
        return activeFolder == null ? null : activeFolder.getContents();
    }

    public void switchFolder(String folderId) {
        for (int i = 0; i < folders.length; i++) {
            if (folders[i].getId().equals(folderId)) {
                activeFolder = folders[i];
                tabList.setSelection(i);
                tabList.setToolTipText(activeFolder.getTooltip());
                pageStack.topControl = pages.get(i);
                pageArea.layout(true, true);
                for (ITabbedFolderListener listener : new ArrayList<>(listeners)) {
                    listener.folderSelected(folderId);
                }
                return;
            }
        }
    }

    public void addFolderListener(ITabbedFolderListener listener) {
        listeners.add(listener);
    }
}
