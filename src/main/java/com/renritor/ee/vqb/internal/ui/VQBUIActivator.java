/*
 * Plug-in activator of the query builder UI. The platform creates it once; it gives the plug-in's
 * preference store, whose defaults VQBUIPreferencesInitializer sets.
 */
package com.renritor.ee.vqb.internal.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.jkiss.dbeaver.model.impl.preferences.BundlePreferenceStore;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

public class VQBUIActivator extends AbstractUIPlugin {

    private static VQBUIActivator plugin;

    private DBPPreferenceStore preferences;

    public VQBUIActivator() {
        plugin = this;
    }

    public static VQBUIActivator getDefault() {
        return plugin;
    }

    /**
     * Created on first use over this plug-in's bundle, so it shares the defaults and values of
     * every other store over the same bundle.
     */
    public DBPPreferenceStore getPreferences() {
        if (preferences == null) {
            preferences = new BundlePreferenceStore(getBundle());
        }
        return preferences;
    }
}
