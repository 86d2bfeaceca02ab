// Stand-in for the host: an SQL editor listener that ignores every event.
package org.jkiss.dbeaver.ui.editors.sql;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceListener;

public class SQLEditorListenerDefault implements SQLEditorListener {

    @Override
    public void beforeQueryExecute(boolean forceScript, boolean newTabs) {
    }

    @Override
    public void beforeQueryPlanExplain() {
    }

    @Override
    public void onDataSourceChanged(DBPPreferenceListener.PreferenceChangeEvent event) {
    }
}
