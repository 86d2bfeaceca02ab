/*
 * Check-box action that flips the editor decorator's hide-unused-columns flag and then refreshes
 * the diagram.
 */
package com.renritor.ee.vqb.ui.action;

import com.renritor.ee.vqb.internal.ui.VQBMessages;
import com.renritor.ee.vqb.ui.editor.VQBEditorPart;

import org.eclipse.jface.action.Action;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;

public class HideUnusedColumnsAction extends Action {
    private final VQBEditorPart editor;

    public HideUnusedColumnsAction(VQBEditorPart editor) {
        super(VQBMessages.action_hide_unused_columns, AS_CHECK_BOX);
        setImageDescriptor(DBeaverIcons.getImageDescriptor(UIIcon.HIDE_ALL_DETAILS));
        this.editor = editor;
    }

    /**
     * The checked state is read live from the decorator, so it always matches the editor's current
     * setting.
     */
    @Override
    public boolean isChecked() {
        return editor.getDecorator().isHideUnusedColumns();
    }

    @Override
    public void run() {
        // The flag is flipped first, so the refresh below redraws with the new setting.
        editor.getDecorator().setHideUnusedColumns(!isChecked());

        editor.refreshDiagram(false, true);
    }
}
