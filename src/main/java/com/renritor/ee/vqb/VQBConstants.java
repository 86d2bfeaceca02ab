/*
 * Shared string identifiers for the query builder presentation, its settings panel, and the
 * preview and SQL-mode toggle commands.
 */
package com.renritor.ee.vqb;

public class VQBConstants {
    public static final String PRESENTATION_ID = "vqb"; //$NON-NLS-1$

    public static final String QUERY_PANEL_ID = "vqb_settings"; //$NON-NLS-1$

    public static final String CMD_TOGGLE_PREVIEW = "com.renritor.ee.vqb.ui.show.preview"; //$NON-NLS-1$

    public static final String CMD_TOGGLE_SQL_MODE = "com.renritor.ee.vqb.ui.show.panel.sql"; //$NON-NLS-1$

    public static final String PREF_SAVE_QUERY_ALWAYS = "vqb.save.query.always"; //$NON-NLS-1$

    public static final String PREF_ADD_ALIAS_ALWAYS = "vqb.add.aliases.always"; //$NON-NLS-1$

    public static final String PREF_USE_FQ_NAMES = "vqb.use.name.fq"; //$NON-NLS-1$

    public static final String PREF_AUTO_CREATE_JOINS = "vqb.auto.create.joins"; //$NON-NLS-1$

}
