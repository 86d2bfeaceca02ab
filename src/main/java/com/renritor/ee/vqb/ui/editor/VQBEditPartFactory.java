/*
 * Maps diagram model objects to query-builder edit parts. Diagrams, entities, associations and
 * attributes each get a query-specific part with the model attached. Any other model falls back to
 * the ERD editor's factory.
 */
package com.renritor.ee.vqb.ui.editor;

import com.renritor.ee.vqb.ui.part.QueryBuilderDiagramPart;
import com.renritor.ee.vqb.ui.part.QueryColumnPart;
import com.renritor.ee.vqb.ui.part.QueryJoinPart;
import com.renritor.ee.vqb.ui.part.QueryTablePart;

import org.eclipse.gef.EditPart;
import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;
import org.jkiss.dbeaver.erd.ui.editor.ERDEditPartFactory;
import org.jkiss.dbeaver.erd.ui.model.EntityDiagram;

public class VQBEditPartFactory extends ERDEditPartFactory {

    public VQBEditPartFactory()
    {
    }

    @Override
    public EditPart createEditPart(EditPart context, Object model)
    {
        EditPart part;
        if (model instanceof EntityDiagram) {
            part = new QueryBuilderDiagramPart();
        } else if (model instanceof ERDEntity) {
            part = new QueryTablePart();
        } else if (model instanceof ERDAssociation) {
            part = new QueryJoinPart();
        } else if (model instanceof ERDEntityAttribute) {
            part = new QueryColumnPart();
        } else {
            // The superclass part is returned as it comes, without the setModel call below.
            return super.createEditPart(context, model);
        }
        // Every part created here gets its model set before it is returned.
        part.setModel(model);
        return part;
    }
}
