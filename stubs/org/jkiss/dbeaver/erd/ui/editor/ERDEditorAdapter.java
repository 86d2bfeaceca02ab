// Stand-in for the host: finds the diagram editor that owns a control.
package org.jkiss.dbeaver.erd.ui.editor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Control;

public class ERDEditorAdapter {

    private static final Map<Control, ERDEditorPart> editors = new HashMap<>();

    static void register(Control control, ERDEditorPart editor) {
        editors.put(control, editor);
        control.addDisposeListener(e -> editors.remove(control));
    }

    public static ERDEditorPart getEditor(Control control) {
        for (Control c = control; c != null; c = c.getParent()) {
            ERDEditorPart editor = editors.get(c);
            if (editor != null) {
                return editor;
            }
        }
        return null;
    }
}
