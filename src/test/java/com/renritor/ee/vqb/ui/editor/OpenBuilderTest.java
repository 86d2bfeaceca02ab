package com.renritor.ee.vqb.ui.editor;

import com.renritor.ee.vqb.VQBTestSupport;
import com.renritor.ee.vqb.ui.model.ERDJoin;

import java.util.List;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OpenBuilderTest extends VQBTestSupport {

    @Test
    void parsesQueryUnderCaretIntoDiagram() {
        openBuilder("SELECT o.id");
        List<ERDEntity> entities = builder().getDiagram().getEntities();
        assertEquals(List.of("orders", "customers"), entities.stream().map(ERDEntity::getName).collect(Collectors.toList()));
        ERDEntity orders = entity("orders");
        assertTrue(orders.isPrimary());
        assertEquals("o", orders.getAlias());
        assertEquals("c", entity("customers").getAlias());
        List<ERDAssociation> joins = orders.getReferences();
        assertEquals(1, joins.size());
        ERDJoin join = assertInstanceOf(ERDJoin.class, joins.get(0));
        assertEquals(List.of(attribute("customers", "id")), join.getSourceAttributes());
        assertEquals(List.of(attribute("orders", "customer_id")), join.getTargetAttributes());
        List<String> checked = entities.stream().flatMap(e -> e.getAttributes().stream().filter(ERDEntityAttribute::isChecked)
            .map(a -> e.getAlias() + "." + a.getName())).collect(Collectors.toList());
        assertEquals(List.of("o.id", "c.name"), checked);
        assertQuery("SELECT o.id, c.name FROM orders o JOIN customers c ON o.customer_id = c.id WHERE o.total > 100");
        assertFalse(builder().isDirty());
    }
}
