// Stand-in for the host: declares a tree/table viewer's columns (label, tooltip, editing) and creates them.
package org.jkiss.dbeaver.ui.controls;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class ViewerColumnController<COLUMN, ELEMENT> {

    private record Column(String name, String description, int style, boolean visible, Function<Object, String> labeler, EditingSupport editingSupport) {
    }

    private final ColumnViewer viewer;
    private final List<Column> columns = new ArrayList<>();

    /**
     * The id is ignored in this stub, so no column layout is saved or restored, whereas DBeaver's
     * controller keeps column visibility, order and widths under that id.
     */
    public ViewerColumnController(String id, ColumnViewer viewer) {
        this.viewer = viewer;
    }

    public void addColumn(String name, String description, int style, boolean defaultVisible, boolean required,
                          Function<Object, String> labelProvider, EditingSupport editingSupport) {
        columns.add(new Column(name, description, style, defaultVisible || required, labelProvider, editingSupport));
    }

    public void addBooleanColumn(String name, String description, int style, boolean defaultVisible, boolean required,
                                 Function<Object, Boolean> labelProvider, EditingSupport editingSupport) {
        addColumn(name, description, style, defaultVisible, required,
            element -> Boolean.TRUE.equals(labelProvider.apply(element)) ? "\u2713" : "", editingSupport);
    }

    public void createColumns(boolean pack) {
        ColumnViewerToolTipSupport.enableFor(viewer);
        if (viewer.getControl() instanceof Tree tree) {
            tree.setHeaderVisible(true);
        } else if (viewer.getControl() instanceof Table table) {
            table.setHeaderVisible(true);
        }
        for (Column column : columns) {
            if (!column.visible()) {
                continue;
            }
            ViewerColumn viewerColumn;
            if (viewer instanceof TreeViewer treeViewer) {
                TreeViewerColumn treeColumn = new TreeViewerColumn(treeViewer, column.style());
                TreeColumn item = treeColumn.getColumn();
                item.setText(column.name());
                item.setToolTipText(column.description());
                if (pack) {
                    item.pack();
                }
                item.setWidth(Math.max(item.getWidth(), 100));
                viewerColumn = treeColumn;
            } else {
                TableViewerColumn tableColumn = new TableViewerColumn((TableViewer) viewer, column.style());
                TableColumn item = tableColumn.getColumn();
                item.setText(column.name());
                item.setToolTipText(column.description());
                if (pack) {
                    item.pack();
                }
                item.setWidth(Math.max(item.getWidth(), 100));
                viewerColumn = tableColumn;
            }
            viewerColumn.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return column.labeler().apply(element);
                }

                @Override
                public String getToolTipText(Object element) {
                    return column.description();
                }
            });
            if (column.editingSupport() != null) {
                viewerColumn.setEditingSupport(column.editingSupport());
            }
        }
    }
}
