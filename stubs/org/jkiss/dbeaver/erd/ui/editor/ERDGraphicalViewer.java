// Stand-in for the host: the diagram viewer, knowing its editor.
package org.jkiss.dbeaver.erd.ui.editor;

import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;

public class ERDGraphicalViewer extends ScrollingGraphicalViewer {

    private final ERDEditorPart editor;

    public ERDGraphicalViewer(ERDEditorPart editor) {
        this.editor = editor;
    }

    public ERDEditorPart getEditor() {
        return editor;
    }
}
