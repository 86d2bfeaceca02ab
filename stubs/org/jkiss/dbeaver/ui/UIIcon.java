// Stand-in for the host: the UI icon handles (placeholder images).
package org.jkiss.dbeaver.ui;

import org.jkiss.dbeaver.model.DBIcon;

public class UIIcon extends DBIcon {

    public static final UIIcon HIDE_ALL_DETAILS = new UIIcon("hide_all_details");
    public static final UIIcon SORT = new UIIcon("sort");
    public static final UIIcon ROW_ADD = new UIIcon("row_add");
    public static final UIIcon ROW_DELETE = new UIIcon("row_delete");
    public static final UIIcon ARROW_UP = new UIIcon("arrow_up");
    public static final UIIcon ARROW_DOWN = new UIIcon("arrow_down");
    public static final UIIcon CONFIGURATION = new UIIcon("configuration");

    private UIIcon(String location) {
        super(location);
    }
}
