// Stand-in for the host: an alternative view of the SQL editor's script, switched to from the editor's tool bar.
package org.jkiss.dbeaver.ui.editors.sql;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Composite;

public interface SQLEditorPresentation {

    void createPresentation(Composite parent, SQLEditor editor);

    default void showPresentation(SQLEditor editor, boolean onOpen) {
    }

    default boolean canHidePresentation(SQLEditor editor) {
        return true;
    }

    default boolean canShowPresentation(SQLEditor editor, boolean onOpen) {
        return true;
    }

    default void dispose() {
    }

    default ISelectionProvider getSelectionProvider() {
        return null;
    }
}
