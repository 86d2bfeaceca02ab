/*
 * Sets default values for four boolean options in the UI bundle's preference store, so reads of
 * those keys return these values until the user stores their own.
 */
package com.renritor.ee.vqb.internal.ui;

import com.renritor.ee.vqb.VQBConstants;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.jkiss.dbeaver.model.impl.preferences.BundlePreferenceStore;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.utils.PrefUtils;

public class VQBUIPreferencesInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        // The store is built from the activator's bundle, so the activator must already be
        // started; defaults written here apply to that bundle only.
        DBPPreferenceStore preferenceStore = new BundlePreferenceStore(VQBUIActivator.getDefault().getBundle());
        // Saving the query is off by default, while the three options below default to on.
        PrefUtils.setDefaultPreferenceValue(preferenceStore, VQBConstants.PREF_SAVE_QUERY_ALWAYS, false);
        PrefUtils.setDefaultPreferenceValue(preferenceStore, VQBConstants.PREF_ADD_ALIAS_ALWAYS, true);
        PrefUtils.setDefaultPreferenceValue(preferenceStore, VQBConstants.PREF_USE_FQ_NAMES, true);
        PrefUtils.setDefaultPreferenceValue(preferenceStore, VQBConstants.PREF_AUTO_CREATE_JOINS, true);
    }

}
