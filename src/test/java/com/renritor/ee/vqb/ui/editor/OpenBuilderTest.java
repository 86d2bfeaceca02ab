/*
 * UI tests of opening the builder on the example script. One test checks that the query under the
 * caret becomes diagram entities, a join, checked columns, panel tabs and a preview. Others check
 * that each switch and each connection change re-parses. The rest check refusals: a non-SELECT
 * gets a label, unparsable text a dialog and an empty diagram, a UNION an empty panel, and an
 * editor without a data source a refused switch.
 */
package com.renritor.ee.vqb.ui.editor;

import com.renritor.ee.vqb.VQBConstants;
import com.renritor.ee.vqb.VQBTestSupport;
import com.renritor.ee.vqb.example.QueryBuilderExample;
import com.renritor.ee.vqb.internal.ui.VQBMessages;
import com.renritor.ee.vqb.ui.model.ERDJoin;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.ui.controls.folders.TabbedFolderInfo;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditor;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OpenBuilderTest extends VQBTestSupport {

    @Test
    void parsesQueryUnderCaretIntoDiagramAndPanel() {
        openBuilder("SELECT o.id");
        List<ERDEntity> entities = builder().getDiagram().getEntities();
        assertEquals(List.of("orders", "customers"), entities.stream().map(ERDEntity::getName).collect(Collectors.toList()));
        ERDEntity orders = entity("orders");
        // The FROM table is the primary entity.
        assertTrue(orders.isPrimary());
        assertEquals("o", orders.getAlias());
        assertEquals("c", entity("customers").getAlias());
        List<ERDAssociation> joins = orders.getReferences();
        assertEquals(1, joins.size());
        ERDJoin join = assertInstanceOf(ERDJoin.class, joins.get(0));
        // The condition is written o.customer_id = c.id, yet customers holds the source column and
        // orders the target. The join is listed among the references of orders.
        assertEquals(List.of(attribute("customers", "id")), join.getSourceAttributes());
        assertEquals(List.of(attribute("orders", "customer_id")), join.getTargetAttributes());
        List<String> checked = entities.stream().flatMap(e -> e.getAttributes().stream().filter(ERDEntityAttribute::isChecked)
            .map(a -> e.getAlias() + "." + a.getName())).collect(Collectors.toList());
        assertEquals(List.of("o.id", "c.name"), checked);
        // Exactly one entity part per entity.
        assertEquals(2, builder().getViewer().getEditPartRegistry().values().stream().filter(p -> p instanceof org.jkiss.dbeaver.erd.ui.part.EntityPart).count());

        String query = "SELECT o.id, c.name FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100";
        assertQuery(query);
        // Parsing on open does not mark the builder dirty.
        assertFalse(builder().isDirty());
        assertEquals(List.of("Columns", "Where", "Joins", "Sorting", "Miscellaneous"),
            List.of(panel().getFolderList().getFolders()).stream().map(TabbedFolderInfo::getText).collect(Collectors.toList()));
        List<Integer> rows = findControls(panel().getFolderList(), c -> c instanceof Tree).stream()
            .map(t -> ((Tree) t).getItemCount()).collect(Collectors.toList());
        // Rows in the first four trees: two columns, one WHERE condition, one join, no sorting.
        assertEquals(List.of(2, 1, 1, 0), rows.subList(0, 4));
        assertEquals(query, panel().getPreviewEditor().getDocument().get().replaceAll("\\s+", " ").trim());
    }

    @Test
    void reparsesOnEachSwitchAndRefusesWhatItCannotShow() {
        openBuilder("SELECT o.id");
        // Returning to text mode must succeed before the next query is opened.
        assertTrue(editor.switchPresentation(null));
        openBuilder("SELECT * FROM products");
        assertEquals(List.of("products"), builder().getDiagram().getEntities().stream().map(ERDEntity::getName).collect(Collectors.toList()));
        assertQuery("SELECT * FROM products p");

        editor.switchPresentation(null);
        openBuilder("UPDATE products");
        // A non-SELECT statement is refused with a label in the shell, not with a dialog.
        assertTrue(findControls(shell, c -> c instanceof Label && ((Label) c).getText().equals("Only SELECT queries are supported")).size() == 1);

        editor.switchPresentation(null);
        editor.getDocument().set("SELECT FROM WHERE;");
        openBuilder("SELECT");
        // A parse failure shows a dialog, and the builder still opens with an empty diagram.
        assertTrue(dialogMessages.get(0).startsWith("Query parse failed"));
        assertTrue(builder().getDiagram().getEntities().isEmpty());

        editor.switchPresentation(null);
        editor.getDocument().set("SELECT id FROM orders UNION SELECT id FROM customers;");
        openBuilder("SELECT");
        // For a UNION the first four panel trees stay empty.
        assertEquals(0, findControls(panel().getFolderList(), c -> c instanceof Tree).stream().limit(4).mapToInt(t -> ((Tree) t).getItemCount()).sum());
    }

    @Test
    void reparsesWhenEditorConnectionChanges() throws Exception {
        openBuilder("SELECT o.id");
        try (Connection other = QueryBuilderExample.createDatabase("jdbc:h2:mem:second")) {
            JDBCDataSource second = new JDBCDataSource("Second H2", other);
            editor.setDataSourceContainer(second);
            waitForJobs();
            // The entities are rebound to tables of the new data source, which the example builds
            // with the same schema, so the regenerated query is unchanged.
            assertSame(second, entity("orders").getObject().getDataSource());
            assertSame(second, entity("customers").getObject().getDataSource());
            assertQuery("SELECT o.id, c.name FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100");
        }
    }

    @Test
    void refusesEditorWithoutDataSource() throws Exception {
        // With no data source the switch is refused, no presentation becomes active, and a dialog
        // shows the builder title and the no-data-source message.
        SQLEditor unconnected = QueryBuilderExample.openEditor(shell, null, QueryBuilderExample.SCRIPT);
        assertFalse(unconnected.switchPresentation(VQBConstants.PRESENTATION_ID));
        assertNull(unconnected.getActivePresentation());
        assertEquals(VQBMessages.query_builder_title + "\n" + VQBMessages.query_builder_no_active_data_source, dialogMessages.get(0));
    }
}
