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

}
