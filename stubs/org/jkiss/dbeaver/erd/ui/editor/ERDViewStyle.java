// Stand-in for the host: diagram view styles.
package org.jkiss.dbeaver.erd.ui.editor;

public enum ERDViewStyle {
    ENTITY_FQN
}
