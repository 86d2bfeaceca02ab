/*
 * Static helpers that reach from a GEF edit part, through its ERD graphical viewer, to the hosting
 * editor, its query info or its diagram.
 */
package com.renritor.ee.vqb;

import com.renritor.ee.vqb.ui.editor.VQBEditorPart;
import com.renritor.ee.vqb.ui.builder.VQBQueryInfo;

import org.eclipse.gef.EditPart;
import org.jkiss.dbeaver.erd.model.ERDDiagram;
import org.jkiss.dbeaver.erd.ui.editor.ERDGraphicalViewer;

public class VQBEditorUtils {
    public static VQBEditorPart getQueryBuilderEditor(EditPart part) {
        // Both casts fail with ClassCastException if the part does not sit in a query builder
        // editor's viewer.
        ERDGraphicalViewer viewer = (ERDGraphicalViewer) part.getViewer();
        return (VQBEditorPart) viewer.getEditor();
    }

    public static VQBQueryInfo getQueryInfo(EditPart part) {
        return getQueryBuilderEditor(part).getQueryInfo();
    }

    public static ERDDiagram getDiagram(EditPart part) {
        ERDGraphicalViewer viewer = (ERDGraphicalViewer) part.getViewer();
        return viewer.getEditor().getDiagram();
    }
}
