// Stand-in for the host: events the SQL editor sends to its listeners.
package org.jkiss.dbeaver.ui.editors.sql;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceListener;

public interface SQLEditorListener {

    void beforeQueryExecute(boolean forceScript, boolean newTabs);

    void beforeQueryPlanExplain();

    void onDataSourceChanged(DBPPreferenceListener.PreferenceChangeEvent event);
}
