// Stand-in for the host: an icon handle (the images are placeholders).
package org.jkiss.dbeaver.model;

public class DBIcon {

    public static final DBIcon TREE_TABLE = new DBIcon("tree/table");
    public static final DBIcon TREE_FUNCTION = new DBIcon("tree/function");
    public static final DBIcon TREE_COLUMN = new DBIcon("tree/column");

    public DBIcon(String location) {
    }
}
