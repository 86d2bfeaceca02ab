// Stand-in for the host: notified when a tabbed folder becomes active.
package org.jkiss.dbeaver.ui.controls.folders;

@FunctionalInterface
public interface ITabbedFolderListener {

    void folderSelected(String folderId);
}
