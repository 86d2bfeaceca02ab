// Stand-in for the host: a name/value tree over a property source; boolean values are edited in place.
package org.jkiss.dbeaver.ui.properties;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeColumn;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.properties.PropertySourceCustom;
import org.jkiss.dbeaver.ui.controls.CustomCheckboxCellEditor;
import org.jkiss.dbeaver.ui.controls.TreeContentProvider;

public class PropertyTreeViewer extends TreeViewer {

    private PropertySourceCustom propertySource;

    public PropertyTreeViewer(Composite parent, int style) {
        super(parent, style | SWT.FULL_SELECTION | SWT.BORDER);
        getTree().setHeaderVisible(true);
        getTree().setLinesVisible(true);
        setContentProvider(new TreeContentProvider());
        ColumnViewerToolTipSupport.enableFor(this);

        TreeViewerColumn nameColumn = new TreeViewerColumn(this, SWT.LEFT);
        nameColumn.getColumn().setText("Name");
        nameColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((DBPPropertyDescriptor) element).getDisplayName();
            }

            @Override
            public String getToolTipText(Object element) {
                return ((DBPPropertyDescriptor) element).getDescription();
            }
        });

        TreeViewerColumn valueColumn = new TreeViewerColumn(this, SWT.LEFT);
        valueColumn.getColumn().setText("Value");
        valueColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return String.valueOf(getValue((DBPPropertyDescriptor) element));
            }
        });
        valueColumn.setEditingSupport(new EditingSupport(this) {
            @Override
            protected CellEditor getCellEditor(Object element) {
                return new CustomCheckboxCellEditor(getTree(), SWT.NONE);
            }

            // Only Boolean values can be edited in this stub, unlike the host viewer, which also
            // edits other property types.
            @Override
            protected boolean canEdit(Object element) {
                return getValue((DBPPropertyDescriptor) element) instanceof Boolean;
            }

            @Override
            protected Object getValue(Object element) {
                return PropertyTreeViewer.this.getValue((DBPPropertyDescriptor) element);
            }

            @Override
            protected void setValue(Object element, Object value) {
                propertySource.setPropertyValue(new VoidProgressMonitor(), ((DBPPropertyDescriptor) element).getId(), value);
                update(element, null);
            }
        });
    }

    private Object getValue(DBPPropertyDescriptor property) {
        return propertySource.getPropertyValue(new VoidProgressMonitor(), property.getId());
    }

    public void loadProperties(PropertySourceCustom propertySource) {
        this.propertySource = propertySource;
        setInput(propertySource.getProperties());
    }

    public void repackColumns() {
        for (TreeColumn column : getTree().getColumns()) {
            column.pack();
            column.setWidth(Math.max(column.getWidth(), 80));
        }
    }
}
