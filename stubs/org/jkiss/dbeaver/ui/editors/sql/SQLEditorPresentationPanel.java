// Stand-in for the host: an extra panel that a presentation shows below the SQL editor.
package org.jkiss.dbeaver.ui.editors.sql;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface SQLEditorPresentationPanel {

    Control createPanel(Composite parent, SQLEditor editor, SQLEditorPresentation presentation);

    default void activatePanel() {
    }

    default void deactivatePanel() {
    }
}
