/*
 * Reuses the ERD preference page for the query builder with its content, color and visibility
 * groups turned off, so only the remaining base settings appear.
 */
package com.renritor.ee.vqb.ui.editor;

import org.jkiss.dbeaver.erd.ui.editor.ERDPreferencePage;

public class VQBPreferencePage extends ERDPreferencePage {

    public static final String PAGE_ID = "com.renritor.preferences.erd.general";

    @Override
    protected boolean hasContentGroup() {
        return false;
    }

    @Override
    protected boolean hasColorPrefGroup() {
        return false;
    }

    @Override
    protected boolean hasVisibilityGroup() {
        return false;
    }

}
