// Stand-in for the host: describes one tab (id, text, tooltip, contents) of a tabbed folder composite.
package org.jkiss.dbeaver.ui.controls.folders;

import org.jkiss.dbeaver.model.DBIcon;

public class TabbedFolderInfo {

    private final String id;
    private final String text;
    private final String tooltip;
    private final ITabbedFolder contents;

    public TabbedFolderInfo(String id, String text, DBIcon image, String tooltip, boolean embeddable, ITabbedFolder contents) {
        this.id = id;
        this.text = text;
        this.tooltip = tooltip;
        this.contents = contents;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getTooltip() {
        return tooltip;
    }

    public ITabbedFolder getContents() {
        return contents;
    }
}
