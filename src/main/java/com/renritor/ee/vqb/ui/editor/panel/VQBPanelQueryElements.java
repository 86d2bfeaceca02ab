/*
 * Base of the builder panel's tabs that list elements of the parsed query (select items, joins,
 * conditions, sort elements) in a tree with columns. Subclasses load the rows, add the columns and
 * tool bar actions; this class builds the tree, its editing supports, row moves by drag and drop
 * and the optional text mode, in which the tab's clause is edited as SQL text. Every change to the
 * statement goes through refreshDiagramAndStatement, which regenerates the query and the diagram.
 */
package com.renritor.ee.vqb.ui.editor.panel;

import com.renritor.ee.vqb.internal.ui.VQBMessages;
import com.renritor.ee.vqb.ui.builder.VQBQueryInfo;
import com.renritor.ee.vqb.ui.editor.VQBEditorPresentation;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.controls.TreeContentProvider;
import org.jkiss.dbeaver.ui.controls.ViewerColumnController;
import org.jkiss.dbeaver.ui.controls.folders.TabbedFolderPage;
import org.jkiss.utils.CommonUtils;

abstract class VQBPanelQueryElements<ITEM> extends TabbedFolderPage {

    protected final VQBEditorPresentation presentation;
    protected TreeViewer elementViewer;
    private Composite panelComposite;
    private StyledText textEditor;
    private boolean textEditMode;
    /**
     * The row being dragged; a drop on another row of the same tree moves it there.
     */
    private ITEM draggedElement;

    protected VQBPanelQueryElements(VQBEditorPresentation presentation) {
        this.presentation = presentation;
    }

    @Override
    public void createControl(Composite parent) {
        panelComposite = new Composite(parent, SWT.NONE);
        panelComposite.setLayout(new StackLayout());
        elementViewer = new TreeViewer(panelComposite, SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER);
        elementViewer.getTree().setHeaderVisible(true);
        elementViewer.getTree().setLinesVisible(true);
        ViewerColumnController<Object, ITEM> columnsController = new ViewerColumnController<>(getClass().getSimpleName(), elementViewer);
        fillColumns(columnsController);
        columnsController.createColumns(true);
        if (getDefaultIcon() != null && elementViewer.getTree().getColumnCount() > 0) {
            elementViewer.getTree().getColumn(0).setImage(DBeaverIcons.getImage(getDefaultIcon()));
        }
        elementViewer.setContentProvider(makeContentProvider());
        elementViewer.addSelectionChangedListener(event -> {
            if (presentation.getQueryPanel() != null) {
                presentation.getQueryPanel().refreshActions();
            }
        });
        if (supportsElementsMove()) {
            addMoveSupport();
        }
        if (supportsTextView()) {
            textEditor = new StyledText(panelComposite, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        }
        ((StackLayout) panelComposite.getLayout()).topControl = elementViewer.getControl();
        refreshElementsFromStatement();
    }

    private void addMoveSupport() {
        Transfer[] transfers = {QueryExpressionTransfer.getInstance()};
        elementViewer.addDragSupport(DND.DROP_MOVE, transfers, new DragSourceAdapter() {
            @Override
            public void dragStart(DragSourceEvent event) {
                draggedElement = getSelectedElement();
                event.doit = draggedElement != null;
            }

            @Override
            public void dragSetData(DragSourceEvent event) {
                event.data = List.of(draggedElement);
            }
        });
        elementViewer.addDropSupport(DND.DROP_MOVE, transfers, new ViewerDropAdapter(elementViewer) {
            @Override
            @SuppressWarnings("unchecked")
            public boolean performDrop(Object data) {
                moveElementTo(draggedElement, (ITEM) getCurrentTarget());
                return true;
            }

            @Override
            public boolean validateDrop(Object target, int operation, TransferData transferType) {
                return draggedElement != null && target != null && target != draggedElement;
            }
        });
    }

    public VQBQueryInfo getQueryInfo() {
        return presentation.getVQBEditor().getQueryInfo();
    }

    /**
     * Null when no query is loaded or the query is not a plain select.
     */
    public PlainSelect getPlainSelect() {
        VQBQueryInfo queryInfo = getQueryInfo();
        return queryInfo == null ? null : queryInfo.getPlainSelect();
    }

    protected TreeContentProvider makeContentProvider() {
        return new TreeContentProvider() {
            @Override
            public Object[] getChildren(Object parentElement) {
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                return false;
            }
        };
    }

    protected abstract void loadElements();

    protected void fillColumns(ViewerColumnController<Object, ITEM> columnsController) {
    }

    protected abstract DBIcon getDefaultIcon();

    protected void fillPanelContributions(IContributionManager contributionManager) {
    }

    /**
     * Reloads the rows, and the text in text mode, from the current statement. Tabs whose control
     * is not created yet, and panels without a query, have nothing to load.
     */
    public void refreshElementsFromStatement() {
        if (elementViewer == null || elementViewer.getControl().isDisposed()) {
            return;
        }
        if (getQueryInfo() == null) {
            elementViewer.setInput(new ArrayList<>(0));
        } else {
            loadElements();
        }
        if (textEditMode) {
            textEditor.setText(getEditorText());
        }
    }

    /**
     * Regenerates the query and the diagram from the changed statement and marks the builder
     * dirty; the tabs and the preview follow.
     */
    public void refreshDiagramAndStatement() {
        presentation.getVQBEditor().scheduleQueryGenerator();
    }

    @SuppressWarnings("unchecked")
    public ITEM getSelectedElement() {
        if (elementViewer == null) {
            return null;
        }
        return (ITEM) elementViewer.getStructuredSelection().getFirstElement();
    }

    /**
     * Shows an element just added to the statement and starts editing its given column. The
     * preview follows at once; the diagram follows when the edit is applied.
     */
    public void addNewElement(ITEM element, int column) {
        elementViewer.refresh();
        elementViewer.expandAll();
        elementViewer.setSelection(new StructuredSelection(element), true);
        presentation.getVQBEditor().markEditorDirty();
        presentation.getQueryPanel().refreshFromStatement(false);
        elementViewer.editElement(element, column);
    }

    /**
     * Selects the element, for example the select item of a column double-clicked in the diagram.
     */
    public void editElement(Object element) {
        if (elementViewer == null || element == null) {
            return;
        }
        elementViewer.setSelection(new StructuredSelection(element), true);
        elementViewer.getControl().setFocus();
    }

    protected boolean supportsElementsMove() {
        return false;
    }

    protected void moveElementTo(ITEM srcElement, ITEM dstElement) {
    }

    protected boolean supportsTextView() {
        return false;
    }

    protected String getEditorText() {
        return "";
    }

    protected void updateQueryFromElementsText(String text) throws DBException {
    }

    void refreshQueryTextFromStatement() {
        refreshDiagramAndStatement();
    }

    public boolean isTextEditMode() {
        return textEditMode;
    }

    /**
     * Entering text mode shows the clause as SQL text; leaving it applies the text. Text that is
     * refused is reported and text mode stays on.
     */
    public void toggleEditMode() {
        if (!supportsTextView() || textEditor == null) {
            return;
        }
        if (textEditMode) {
            try {
                updateQueryFromElementsText(textEditor.getText());
            } catch (DBException e) {
                DBWorkbench.getPlatformUI().showError(VQBMessages.query_builder_parse_error_title, VQBMessages.query_builder_expression_parse_error, e);
                return;
            }
            textEditMode = false;
            ((StackLayout) panelComposite.getLayout()).topControl = elementViewer.getControl();
        } else {
            textEditor.setText(getEditorText());
            textEditMode = true;
            ((StackLayout) panelComposite.getLayout()).topControl = textEditor;
        }
        panelComposite.layout();
    }

    /**
     * The row above the element in the tree, or null for a top-level row.
     */
    @SuppressWarnings("unchecked")
    private <T> T getParentElement(Object element) {
        if (elementViewer.getSelection() instanceof ITreeSelection selection) {
            for (TreePath path : selection.getPathsFor(element)) {
                if (path.getSegmentCount() > 1) {
                    return (T) path.getParentPath().getLastSegment();
                }
            }
        }
        return null;
    }

    /**
     * Edits a row's text; a changed text is applied and the query regenerated.
     */
    protected abstract class RowEditingSupport<T> extends EditingSupport {

        protected RowEditingSupport() {
            super(elementViewer);
        }

        @Override
        protected boolean canEdit(Object element) {
            return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Object getValue(Object element) {
            return convertExpressionToString((T) element);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void setValue(Object element, Object value) {
            String text = value == null ? "" : value.toString();
            if (!text.equals(convertExpressionToString((T) element)) && applyText((T) element, text)) {
                refreshDiagramAndStatement();
            }
        }

        protected abstract String convertExpressionToString(T element);

        protected abstract boolean applyText(T element, String text);
    }

    /**
     * Edits a row as expression text: the text is parsed and handed to updateElementExpression;
     * blank text gives a null expression. Text that does not parse is reported and changes nothing.
     */
    protected abstract class ExpressionEditingSupport<T> extends RowEditingSupport<T> {

        @Override
        protected String convertExpressionToString(T element) {
            return element == null ? "" : element.toString();
        }

        @Override
        protected boolean applyText(T element, String text) {
            return setValue(element, text);
        }

        protected boolean setValue(T element, String text) {
            Expression expression = null;
            if (!CommonUtils.isEmptyTrimmed(text)) {
                try {
                    expression = CCJSqlParserUtil.parseExpression(text);
                } catch (JSQLParserException e) {
                    DBWorkbench.getPlatformUI().showError(VQBMessages.query_builder_parse_error_title, VQBMessages.query_builder_expression_parse_error, e);
                    return false;
                }
            }
            return updateElementExpression(getParentElement(element), element, expression);
        }

        protected abstract boolean updateElementExpression(T parent, T element, Expression expression);
    }

    /**
     * Edits a row's plain text, such as an alias.
     */
    protected abstract class TextEditingSupport<T> extends RowEditingSupport<T> {

        @Override
        protected CellEditor getCellEditor(Object element) {
            return new TextCellEditor(elementViewer.getTree());
        }

        @Override
        protected boolean applyText(T element, String text) {
            updateElementText(element, text);
            return true;
        }

        protected abstract void updateElementText(T element, String text);
    }

    /**
     * Removes the selected row from the statement list that holds it.
     */
    protected abstract class DeleteActionAbstract extends Action {

        protected DeleteActionAbstract() {
            super(VQBMessages.editor_panel_condition_action_remove, DBeaverIcons.getImageDescriptor(UIIcon.ROW_DELETE));
        }

        protected abstract List<ITEM> getElementsContainer();

        @Override
        public void run() {
            List<ITEM> elements = getElementsContainer();
            ITEM selectedElement = getSelectedElement();
            if (elements != null && selectedElement != null && elements.remove(selectedElement)) {
                refreshDiagramAndStatement();
            }
        }

        @Override
        public boolean isEnabled() {
            return getSelectedElement() != null;
        }
    }
}
