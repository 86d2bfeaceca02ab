// Stand-in for the host: base class of tabbed folder pages.
package org.jkiss.dbeaver.ui.controls.folders;

public abstract class TabbedFolderPage implements ITabbedFolder {
}
