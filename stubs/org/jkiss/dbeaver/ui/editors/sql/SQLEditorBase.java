// Stand-in for the host: a plain SQL text editor part over a JFace source viewer.
package org.jkiss.dbeaver.ui.editors.sql;

import java.lang.reflect.Proxy;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.ui.editors.StringEditorInput;

public class SQLEditorBase extends EditorPart {

    private SourceViewer textViewer;
    private IDocument document;
    private String savedText = "";
    private boolean readOnly;

    public IEditorSite createSite(Shell shell) {
        // Site calls other than the listed ones return null, or false for hasService, unlike a
        // workbench editor site, which supplies action bars and services.
        return (IEditorSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IEditorSite.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "getShell" -> shell;
                case "getPart" -> this;
                case "getSelectionProvider" -> getSelectionProvider();
                case "hasService" -> false;
                case "equals" -> args[0] == proxy;
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> "EditorSite[" + getPartName() + "]";
                default -> null;
            });
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInput(input);
        setPartName(input.getName());
    }

    @Override
    public void setInput(IEditorInput input) {
        super.setInput(input);
        String text = input instanceof StringEditorInput stringInput ? stringInput.getText() : "";
        readOnly = input instanceof StringEditorInput stringInput && stringInput.isReadOnly();
        savedText = text == null ? "" : text;
        if (document == null) {
            document = new Document(savedText);
        } else {
            document.set(savedText);
        }
        if (textViewer != null) {
            textViewer.setEditable(!readOnly);
        }
    }

    @Override
    public void createPartControl(Composite parent) {
        textViewer = new SourceViewer(parent, null, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        textViewer.configure(new SourceViewerConfiguration());
        textViewer.setDocument(document == null ? document = new Document() : document);
        textViewer.setEditable(!readOnly);
        textViewer.getTextWidget().setFont(JFaceResources.getTextFont());
        textViewer.getTextWidget().addKeyListener(KeyListener.keyPressedAdapter(e -> {
            if ((e.stateMask & SWT.MOD1) != 0 && e.keyCode == 's') {
                doSave(new NullProgressMonitor());
            }
        }));
    }

    /**
     * Empty in this stub, unlike the host editor, which rebuilds its syntax highlighting rules.
     */
    public void reloadSyntaxRules() {
    }

    public SourceViewer getTextViewer() {
        return textViewer;
    }

    public IDocument getDocument() {
        return document;
    }

    public ISelectionProvider getSelectionProvider() {
        return textViewer == null ? null : textViewer.getSelectionProvider();
    }

    public DBCExecutionContext getExecutionContext() {
        return null;
    }

    @Override
    public void setFocus() {
        if (textViewer != null) {
            textViewer.getTextWidget().setFocus();
        }
    }

    @Override
    public boolean isDirty() {
        return document != null && !document.get().equals(savedText);
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        if (document != null) {
            savedText = document.get();
        }
        firePropertyChange(PROP_DIRTY);
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }
}
