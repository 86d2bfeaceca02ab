/*
 * Shows four boolean query-builder options in a property tree and keeps them in the plugin
 * preference store. The constructor seeds each option from the current preferences into a shared
 * property source, and the overridden setter writes edits back. The viewer is only built later in
 * createControl, which binds to that same source. The fully qualified name option also changes the
 * open diagram's entity style right away.
 */
package com.renritor.ee.vqb.ui.editor.panel;

import com.renritor.ee.vqb.VQBConstants;
import com.renritor.ee.vqb.internal.ui.VQBMessages;
import com.renritor.ee.vqb.internal.ui.VQBUIActivator;
import com.renritor.ee.vqb.ui.editor.VQBEditorPresentation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.model.impl.PropertyDescriptor;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.properties.PropertySourceCustom;
import org.jkiss.dbeaver.ui.controls.folders.TabbedFolderPage;
import org.jkiss.dbeaver.erd.ui.editor.ERDViewStyle;
import org.jkiss.dbeaver.ui.properties.PropertyTreeViewer;

class VQBPanelProperties extends TabbedFolderPage implements IAdaptable {

    /**
     * Built once in the constructor and read by every createControl call, so every edit in the
     * viewer reaches the overridden setPropertyValue below.
     */
    private PropertySourceCustom propertySource;

    public VQBPanelProperties(VQBEditorPresentation visualQueryBuilder) {

        // The super call runs first so the source holds the new value even when it is not a
        // Boolean. Only Boolean values under the four known ids are copied into preferences; any
        // other id is kept in the source alone.
        this.propertySource = new PropertySourceCustom() {
            @Override
            public void setPropertyValue(DBRProgressMonitor monitor, String id, Object value) {
                super.setPropertyValue(monitor, id, value);
                if (VQBConstants.PREF_ADD_ALIAS_ALWAYS.equals(id) && value instanceof Boolean) {
                    VQBUIActivator.getDefault()
                        .getPreferences()
                        .setValue(VQBConstants.PREF_ADD_ALIAS_ALWAYS, (Boolean) value);

                } else if (VQBConstants.PREF_USE_FQ_NAMES.equals(id) && value instanceof Boolean) {
                    VQBUIActivator.getDefault()
                        .getPreferences()
                        .setValue(VQBConstants.PREF_USE_FQ_NAMES, (Boolean) value);

                    // This is the only option applied to the live editor: the diagram's ENTITY_FQN
                    // style follows the new flag without reopening.
                    visualQueryBuilder.getVQBEditor().getDiagram().setAttributeStyle(ERDViewStyle.ENTITY_FQN, (Boolean) value);

                } else if (VQBConstants.PREF_SAVE_QUERY_ALWAYS.equals(id) && value instanceof Boolean) {
                    VQBUIActivator.getDefault()
                        .getPreferences()
                        .setValue(VQBConstants.PREF_SAVE_QUERY_ALWAYS, (Boolean) value);

                } else if (VQBConstants.PREF_AUTO_CREATE_JOINS.equals(id) && value instanceof Boolean) {
                    VQBUIActivator.getDefault()
                            .getPreferences()
                            .setValue(VQBConstants.PREF_AUTO_CREATE_JOINS, (Boolean) value);

                }
            }
        };

        // Each id here must match a string tested in setPropertyValue, or edits to it stay in this
        // panel only. The preference values are read once per panel, so later preference changes
        // made elsewhere are not picked up.
        List<DBPPropertyDescriptor> props = new ArrayList<>();
        props.add(new PropertyDescriptor(
            null,
            VQBConstants.PREF_ADD_ALIAS_ALWAYS,
            VQBMessages.panel_properties_add_alias_name,
            VQBMessages.panel_properties_add_alias_description,
            false,
            boolean.class,
            VQBUIActivator.getDefault().getPreferences().getBoolean(VQBConstants.PREF_ADD_ALIAS_ALWAYS),
            null));

        props.add(new PropertyDescriptor(
            null,
            VQBConstants.PREF_USE_FQ_NAMES,
            VQBMessages.panel_properties_use_fully_qualified_name,
            VQBMessages.panel_properties_use_fully_qualified_description,
            false,
            boolean.class,
            VQBUIActivator.getDefault().getPreferences().getBoolean(VQBConstants.PREF_USE_FQ_NAMES),
            null));

        props.add(new PropertyDescriptor(
                null,
                VQBConstants.PREF_AUTO_CREATE_JOINS,
                VQBMessages.panel_properties_auto_create_joins_name,
                VQBMessages.panel_properties_auto_create_joins_description,
                false,
                boolean.class,
                VQBUIActivator.getDefault().getPreferences().getBoolean(VQBConstants.PREF_AUTO_CREATE_JOINS),
                null));
        props.add(new PropertyDescriptor(
            null,
            VQBConstants.PREF_SAVE_QUERY_ALWAYS,
            VQBMessages.panel_properties_auto_save_query_name,
            VQBMessages.panel_properties_auto_save_query_description,
            false,
            boolean.class,
            VQBUIActivator.getDefault().getPreferences().getBoolean(VQBConstants.PREF_SAVE_QUERY_ALWAYS),
            null));
        // The descriptors are registered before any viewer exists, so loadProperties in
        // createControl finds all four.
        propertySource.addProperties(props);
    }

    @Override
    public void createControl(Composite parent) {
        // A fresh tree viewer is bound to the shared source, so it shows the values as they stand
        // now. Columns are repacked only after the content is loaded.
        PropertyTreeViewer propertyViewer = new PropertyTreeViewer(parent, SWT.NONE);
        propertyViewer.loadProperties(propertySource);
        propertyViewer.repackColumns();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }
}
