/*
 * Test harness for the builder. Before each test it creates a fresh in-memory H2 database, a data
 * source, the plug-in and a SQL editor on the example script, inside a 1200 by 800 shell. A 50 ms
 * timer chain watches for dialogs, records their text and presses the configured button, so modal
 * dialogs never block a test. Tests act through openBuilder, mouse clicks or tool items, then call
 * waitForJobs to pump the event loop until background jobs are done before checking queryText.
 * After each test it waits for jobs again, then disposes the shell and closes the connection.
 */
package com.renritor.ee.vqb;

import com.renritor.ee.vqb.example.QueryBuilderExample;
import com.renritor.ee.vqb.internal.ui.VQBUIActivator;
import com.renritor.ee.vqb.ui.editor.VQBEditorPart;
import com.renritor.ee.vqb.ui.editor.VQBEditorPresentation;
import com.renritor.ee.vqb.ui.editor.panel.VQBEditorQueryPanel;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;
import org.jkiss.dbeaver.erd.ui.part.AttributePart;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Opens the example's database, plug-in and SQL editor in a shell for each test, answers the
 * modal dialogs the program opens, and waits for its background jobs.
 */
public abstract class VQBTestSupport {

    /**
     * Static because JUnit creates a new instance for each test method. Each test therefore gets
     * its own database URL, vqb1, vqb2 and so on, instead of reaching an in-memory database that
     * is still open under the same name.
     */
    private static int databaseCount;

    protected final Display display = Display.getDefault();
    /**
     * One entry per dialog, in the order the dialogs were seen: the title, then each non-empty
     * label and group title on its own line.
     */
    protected final List<String> dialogMessages = new ArrayList<>();
    /**
     * Label of the button pressed in the next dialogs (JFace mnemonics ignored).
     */
    protected String dialogAnswer = "OK";
    /**
     * When true, every check box in the next dialogs is selected and its listeners are notified
     * before the answer button is pressed.
     */
    protected boolean dialogToggle;
    /**
     * Text of the list row chosen in the next dialogs that show a list (the table chooser).
     */
    protected String dialogChoice;
    protected Connection connection;
    protected JDBCDataSource dataSource;
    protected Shell shell;
    protected SQLEditor editor;

    @BeforeEach
    void openEditor() throws Exception {
        // The counter is pre-incremented, so the first test uses vqb1.
        connection = QueryBuilderExample.createDatabase("jdbc:h2:mem:vqb" + (++databaseCount));
        dataSource = new JDBCDataSource("Test H2", connection);
        QueryBuilderExample.startPlugin();
        shell = new Shell(display);
        shell.setLayout(new org.eclipse.swt.layout.GridLayout());
        shell.setSize(1200, 800);
        editor = QueryBuilderExample.openEditor(shell, dataSource, QueryBuilderExample.SCRIPT);
        shell.open();
        // Starts the polling chain; answerDialogs schedules its own next run.
        display.timerExec(50, this::answerDialogs);
    }

    @AfterEach
    void closeEditor() throws Exception {
        // Jobs are drained first so none of them still runs against a disposed shell or a closed
        // connection.
        waitForJobs();
        shell.dispose();
        connection.close();
    }

    private void answerDialogs() {
        // Ends the chain once the test's shell is gone, so the timer does not keep running into
        // the next test.
        if (shell.isDisposed()) {
            return;
        }
        for (Shell dialog : display.getShells()) {
            // The "answered" mark makes each dialog handled once, even if it is still open at the
            // next poll.
            if (dialog != shell && dialog.isVisible() && dialog.getData("answered") == null) {
                dialog.setData("answered", true);
                StringBuilder message = new StringBuilder(dialog.getText());
                List<Button> buttons = new ArrayList<>();
                collect(dialog, message, buttons);
                dialogMessages.add(message.toString());
                for (Button button : buttons) {
                    if ((button.getStyle() & SWT.CHECK) != 0 && dialogToggle) {
                        button.setSelection(true);
                        button.notifyListeners(SWT.Selection, new Event());
                    }
                }
                for (Control list : findControls(dialog, c -> c instanceof Table)) {
                    for (TableItem item : ((Table) list).getItems()) {
                        // A null dialogChoice matches no row, because equals(null) is false.
                        if (item.getText().equals(dialogChoice)) {
                            ((Table) list).setSelection(item);
                            list.notifyListeners(SWT.Selection, new Event());
                        }
                    }
                }
                // Mnemonic ampersands are dropped, so "&OK" matches "OK". When no button carries
                // the answer, the dialog is closed instead.
                Button answer = buttons.stream().filter(b -> b.getText().replace("&", "").equals(dialogAnswer)).findFirst().orElse(null);
                if (answer != null) {
                    answer.notifyListeners(SWT.Selection, new Event());
                } else {
                    dialog.close();
                }
            }
        }
        display.timerExec(50, this::answerDialogs);
    }

    /**
     * Walks the tree depth first in widget order. Label text is added only when it is not empty,
     * and a group's title comes before its contents. Buttons are gathered for answering and not
     * searched further.
     */
    private static void collect(Composite composite, StringBuilder message, List<Button> buttons) {
        for (Control child : composite.getChildren()) {
            if (child instanceof Label label && !label.getText().isEmpty()) {
                message.append('\n').append(label.getText());
            } else if (child instanceof Button button) {
                buttons.add(button);
            } else if (child instanceof Composite nested) {
                if (nested instanceof Group group) {
                    message.append('\n').append(group.getText());
                }
                collect(nested, message, buttons);
            }
        }
    }

    /**
     * Runs the event loop until no job is left and the UI work they post is done.
     */
    protected void waitForJobs() {
        // find(null) returns every job, from any family.
        waitUntil(() -> Job.getJobManager().find(null).length == 0);
        while (display.readAndDispatch()) {
            // drain posted UI work
        }
        // UI work drained here can schedule new jobs, so the method repeats until a pass ends with
        // none left.
        if (Job.getJobManager().find(null).length != 0) {
            waitForJobs();
        }
    }

    protected void waitUntil(BooleanSupplier condition) {
        // A 20-second deadline; fail throws AssertionError, which ends the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            // When no event is pending, a 10 ms no-op timer makes sleep wake up again. Without it,
            // a condition changed by a job thread with no UI event posted would never be checked.
            if (!display.readAndDispatch()) {
                display.timerExec(10, () -> { });
                display.sleep();
            }
        }
    }

    protected void setCaret(String textInScript) {
        // Uses the first occurrence in the whole document.
        int offset = editor.getDocument().get().indexOf(textInScript);
        editor.getTextViewer().getTextWidget().setSelection(offset);
    }

    /**
     * Puts the caret in the query that contains the text and switches to the builder.
     */
    protected VQBEditorPresentation openBuilder(String textInScript) {
        setCaret(textInScript);
        // switchPresentation returns false when the builder refuses to open, which fails the test
        // here.
        assertTrue(editor.switchPresentation(VQBConstants.PRESENTATION_ID));
        waitForJobs();
        return (VQBEditorPresentation) editor.getActivePresentation();
    }

    protected VQBEditorPart builder() {
        return ((VQBEditorPresentation) editor.getActivePresentation()).getVQBEditor();
    }

    protected VQBEditorQueryPanel panel() {
        return editor.getExtraPresentationPanel(VQBEditorQueryPanel.class);
    }

    /**
     * The regenerated query text, with white space collapsed.
     */
    protected String queryText() {
        // Collapsing white space makes the comparison ignore line breaks and indentation in the
        // generated text.
        return builder().getQueryInfo().getQuery().getText().replaceAll("\\s+", " ").trim();
    }

    protected ERDEntity entity(String name) {
        return builder().getDiagram().getEntities().stream().filter(e -> e.getName().equals(name)).findFirst()
            .orElseThrow(() -> new AssertionError("No entity " + name));
    }

    protected ERDEntityAttribute attribute(String entity, String name) {
        return entity(entity).getAttributes().stream().filter(a -> a.getName().equals(name)).findFirst()
            .orElseThrow(() -> new AssertionError("No attribute " + entity + "." + name));
    }

    /**
     * Clicks a diagram column's check box with the mouse.
     */
    protected void clickCheckBox(String entity, String name) {
        // Edit parts are looked up by their model object. The flush applies pending viewer updates
        // before the check-box bounds are read.
        AttributePart part = (AttributePart) builder().getViewer().getEditPartRegistry().get(attribute(entity, name));
        builder().getViewer().flush();
        // getCopy keeps the translation to absolute coordinates from moving the figure's own
        // bounds.
        Rectangle bounds = part.getFigure().getCheckBox().getBounds().getCopy();
        part.getFigure().getCheckBox().translateToAbsolute(bounds);
        click(bounds.getCenter().x, bounds.getCenter().y);
    }

    protected void click(int x, int y) {
        // Move, press and release at one point. Only the release carries BUTTON1 in its state
        // mask, since that is the button held at release.
        mouse(SWT.MouseMove, x, y, 0);
        mouse(SWT.MouseDown, x, y, 0);
        mouse(SWT.MouseUp, x, y, SWT.BUTTON1);
        waitForJobs();
    }

    private void mouse(int type, int x, int y, int stateMask) {
        Event event = new Event();
        event.x = x;
        event.y = y;
        event.button = type == SWT.MouseMove ? 0 : 1;
        event.stateMask = stateMask;
        builder().getViewer().getControl().notifyListeners(type, event);
    }

    /**
     * Pre-order search; a matching composite is added and its children are still searched.
     */
    protected static List<Control> findControls(Composite parent, Predicate<Control> filter) {
        List<Control> result = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (filter.test(child)) {
                result.add(child);
            }
            if (child instanceof Composite composite) {
                result.addAll(findControls(composite, filter));
            }
        }
        return result;
    }

    protected void pressToolItem(Composite parent, String text) {
        for (Control control : findControls(parent, c -> c instanceof ToolBar)) {
            for (ToolItem item : ((ToolBar) control).getItems()) {
                // Also matches the tooltip, which covers icon-only items. Only the first match is
                // pressed.
                if (text.equals(item.getText()) || text.equals(item.getToolTipText())) {
                    item.notifyListeners(SWT.Selection, new Event());
                    return;
                }
            }
        }
        fail("No tool item " + text);
    }

    protected void assertQuery(String expected) {
        assertEquals(expected, queryText());
    }

    protected static boolean preference(String name) {
        return VQBUIActivator.getDefault().getPreferences().getBoolean(name);
    }
}
