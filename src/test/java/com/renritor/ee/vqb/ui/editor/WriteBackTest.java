/*
 * Checks that the query builder writes its regenerated query back into the SQL editor document.
 * The regenerated query replaces only the first statement of the script. The write happens on
 * save, before Execute or Explain, and when the user leaves the builder presentation and answers
 * the save prompt. Each test drives the shared editor through openBuilder, check box clicks and
 * the inherited dialogAnswer and dialogToggle fields. It then compares the whitespace-normalised
 * document text.
 */
package com.renritor.ee.vqb.ui.editor;

import com.renritor.ee.vqb.VQBConstants;
import com.renritor.ee.vqb.VQBTestSupport;
import com.renritor.ee.vqb.example.QueryBuilderExample;
import com.renritor.ee.vqb.internal.ui.VQBUIActivator;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WriteBackTest extends VQBTestSupport {

    /**
     * Expected first statement after unchecking customers.name: the builder opened on "SELECT
     * o.id" already selects o.id and c.name, so clicking name leaves only o.id.
     */
    private static final String WRITTEN = "SELECT o.id FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100;";

    private String script() {
        // Collapses every whitespace run to one space, so the assertions ignore line breaks and
        // indentation in the generated SQL; a trailing newline becomes the final space seen in the
        // expected strings.
        return editor.getDocument().get().replaceAll("\\s+", " ");
    }

    @Test
    void saveWritesRegeneratedQueryIntoItsRange() {
        openBuilder("SELECT o.id");
        clickCheckBox("customers", "name");
        assertTrue(builder().isDirty());
        assertTrue(editor.isDirty());
        editor.doSave(new NullProgressMonitor());
        // Only the builder's statement is replaced; the other two statements of the script stay as
        // they were.
        assertEquals(WRITTEN + " SELECT * FROM products; UPDATE products SET price = 1; ", script());
        assertFalse(builder().isDirty());
    }

    @Test
    void executeAndExplainWriteTheQueryFirst() {
        openBuilder("SELECT o.id");
        clickCheckBox("customers", "name");
        pressToolItem(editor.getEditorControlWrapper(), "Execute");
        // Execute writes the builder's query into the document before running it.
        assertTrue(script().startsWith(WRITTEN + " SELECT * FROM products;"));
        clickCheckBox("orders", "total");
        pressToolItem(editor.getEditorControlWrapper(), "Explain");
        // c.name was already removed, so checking orders.total yields o.id, o.total, and Explain
        // writes that too.
        assertTrue(script().startsWith("SELECT o.id, o.total FROM orders o"));
    }

    @Test
    void leavingAsksToSave() {
        // Kept so the test can show that answering No discards the builder's changes.
        String original = editor.getDocument().get();
        openBuilder("SELECT o.id");
        clickCheckBox("customers", "name");
        dialogAnswer = "Cancel";
        // Cancel refuses the switch and keeps the builder presentation active.
        assertFalse(editor.switchPresentation(null));
        assertTrue(editor.getActivePresentation() instanceof VQBEditorPresentation);
        dialogAnswer = "No";
        assertTrue(editor.switchPresentation(null));
        assertEquals(original, editor.getDocument().get());
        // A manual edit in text mode must survive Execute, which runs from the plain editor here.
        editor.getDocument().set(original.replace("o.total > 100", "o.total > 5"));
        pressToolItem(editor.getEditorControlWrapper(), "Execute");
        assertTrue(script().contains("o.total > 5"));

        openBuilder("SELECT o.id");
        clickCheckBox("orders", "total");
        dialogAnswer = "Yes";
        dialogToggle = true;
        try {
            assertTrue(editor.switchPresentation(null));
            // One prompt each for Cancel, No and Yes; the toggle stores the answer as a
            // preference.
            assertEquals(3, dialogMessages.size());
            assertTrue(script().startsWith("SELECT o.id, c.name, o.total FROM orders o"));
            assertTrue(preference(VQBConstants.PREF_SAVE_QUERY_ALWAYS));

            openBuilder("SELECT o.id");
            clickCheckBox("orders", "total");
            assertTrue(editor.switchPresentation(null));
            // With the stored preference, leaving writes back without a fourth prompt.
            assertEquals(3, dialogMessages.size());
            // orders.total was checked by the previous write, so this click unchecks it.
            assertTrue(script().startsWith("SELECT o.id, c.name FROM orders o"));
        } finally {
            // Restores the default so later tests are prompted again.
            VQBUIActivator.getDefault().getPreferences().setValue(VQBConstants.PREF_SAVE_QUERY_ALWAYS, false);
        }
    }

    @Test
    void defaultPreferencesAndPreferencePage() {
        assertTrue(preference(VQBConstants.PREF_ADD_ALIAS_ALWAYS));
        assertTrue(preference(VQBConstants.PREF_USE_FQ_NAMES));
        assertTrue(preference(VQBConstants.PREF_AUTO_CREATE_JOINS));
        assertFalse(preference(VQBConstants.PREF_SAVE_QUERY_ALWAYS));
        QueryBuilderExample.openPreferences(shell);
        // The preference page is reported as one dialog message listing its pages; only General is
        // expected, not Content, Colors or Visibility.
        assertEquals(1, dialogMessages.size());
        assertTrue(dialogMessages.get(0).contains("\nGeneral"));
        assertFalse(dialogMessages.get(0).matches("(?s).*\\n(Content|Colors|Visibility).*"));
        assertNull(editor.getActivePresentation());
    }
}
