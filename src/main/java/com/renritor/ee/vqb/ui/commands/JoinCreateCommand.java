/*
 * Undoable diagram command that joins two table entities through a pair of columns, keeping the
 * ERD join objects and the parsed SELECT statement's JOIN list in step. An existing join between
 * the two tables gets another condition rather than a second JOIN clause. Undo takes back what the
 * join added to the statement through VQBUtils.
 */
package com.renritor.ee.vqb.ui.commands;

import com.renritor.ee.vqb.VQBFeatures;
import com.renritor.ee.vqb.ui.builder.VQBQueryInfo;
import com.renritor.ee.vqb.ui.model.ERDJoin;
import com.renritor.ee.vqb.VQBUtils;

import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.model.ERDDiagram;
import org.jkiss.dbeaver.erd.model.ERDElement;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;
import org.jkiss.dbeaver.erd.ui.model.EntityDiagram;
import org.jkiss.dbeaver.erd.ui.command.AssociationCreateCommand;
import org.jkiss.utils.CommonUtils;

public class JoinCreateCommand extends AssociationCreateCommand implements VQBDiagramCommand {

    private final ERDDiagram entityDiagram;
    private final VQBQueryInfo queryInfo;

    public JoinCreateCommand(ERDDiagram entityDiagram, VQBQueryInfo queryInfo) {
        this.entityDiagram = entityDiagram;
        this.queryInfo = queryInfo;
    }

    @Override
    protected ERDAssociation createAssociation(ERDElement<?> sourceEntity, ERDElement<?> targetEntity, boolean reflect) {
        if (sourceEntity instanceof ERDEntity sourceERDEntity && targetEntity instanceof ERDEntity targetERDEntity) {
            ERDJoin erdJoin = new ERDJoin(sourceERDEntity, targetERDEntity, reflect);
            if (getSourceAttribute() != null && getTargetAttribute() != null) {
                erdJoin.addCondition(getSourceAttribute(), getTargetAttribute());
            }
            return erdJoin;
        }

        return null;
    }

    @Override
    public boolean canExecute() {
        // Allowed only for two distinct columns on two entities whose target is not the primary
        // entity; dropping a column onto itself, for example, is rejected.
        if (getSourceAttribute() != null && getTargetAttribute() != null &&
                !CommonUtils.equalObjects(getSourceAttribute(), getTargetAttribute())
                && !((ERDEntity) targetEntity).isPrimary()) {
            return getSourceEntity() instanceof ERDEntity && getTargetEntity() instanceof ERDEntity;
        } else {
            return false;
        }
    }

    @Override
    public void undo() {
        if (queryInfo != null && queryInfo.getPlainSelect() != null) {
            VQBUtils.deleteJoin(entityDiagram, association, queryInfo.getPlainSelect());
        }
        // Cleared in every case, so a redo through execute builds the join afresh.
        association = null;
    }

    @Override
    public void execute() {
        // The resulting join is rebound to this command's entities so the diagram draws it between
        // them; the feature is counted only when a join was produced.
        association = execute(false);
        if (association != null) {
            updateERDJoin((ERDJoin) association);
            VQBFeatures.VQB_ADD_JOIN.use();
        }
    }

    /**
     * Returns null when there is no query info, the query is not a plain select or the drag adds
     * no condition; with undo true it just returns the current association.
     */
    private ERDJoin execute(boolean undo) {
        if (queryInfo == null) {
            return null;
        }

        ERDJoin erdJoin = null;
        PlainSelect plainSelect = queryInfo.getPlainSelect();
        if (plainSelect != null) {
            if (!undo) {
                //add join to plain select
                Join join = VQBUtils.findEntityJoin((EntityDiagram) entityDiagram, plainSelect, (ERDEntity) sourceEntity, (ERDEntity) targetEntity);
                ERDEntityAttribute sourceAttribute = getSourceAttribute();
                ERDEntityAttribute targetAttribute = getTargetAttribute();

                if (join != null) {
                    //Join exists
                    erdJoin = VQBUtils.findERDJoin((EntityDiagram) entityDiagram, join);
                    if (erdJoin == null) {
                        //Create new ERD JOIN
                        erdJoin = new ERDJoin((ERDEntity) sourceEntity, (ERDEntity) targetEntity, true);
                        erdJoin.setUserData(join);
                        join.setInner(true);
                    } else {
                        // A simple (comma-style) join that links other entities is moved onto the
                        // dragged ones and loses its old column lists.
                        if (!erdJoin.getSourceEntity().equals(sourceEntity) || !erdJoin.getTargetEntity().equals(targetEntity)) {
                            // Update source and target entities
                            if (join.isSimple()) {
                                updateERDJoin(erdJoin);
                                erdJoin.getTargetAttributes().clear();
                                erdJoin.getSourceAttributes().clear();
                            }
                        }
                        // Columns are swapped when the join points the other way or its source
                        // lacks the dragged source column: with join A->B, dragging B.id onto
                        // A.b_id yields source A.b_id and target B.id.
                        if ((erdJoin.getSourceEntity() == targetEntity && erdJoin.getTargetEntity() == sourceEntity) ||
                                erdJoin.getSourceEntity().getAttribute(sourceAttribute.getObject()) == null) {
                            ERDEntityAttribute tmpAttribute = targetAttribute;
                            targetAttribute = sourceAttribute;
                            sourceAttribute = tmpAttribute;
                        }
                    }
                    // Unless both columns are already listed, a simple join becomes an explicit
                    // inner join so it can hold an ON clause, and the statement join is
                    // regenerated from the conditions. Otherwise the drag adds nothing and leaves
                    // nothing to undo.
                    if (!erdJoin.getSourceAttributes().contains(sourceAttribute) || !erdJoin.getTargetAttributes().contains(targetAttribute)) {
                        if (join.isSimple()) {
                            join.setSimple(false);
                            join.setInner(true);
                        }
                        erdJoin.addCondition(sourceAttribute, targetAttribute);
                        // Update statement join state
                        erdJoin.updateStatementJoin(join);
                    } else {
                        return null;
                    }
                } else {
                    // No join exists between the tables yet, so one is created with this condition
                    // and inserted into the join list.
                    erdJoin = new ERDJoin((ERDEntity) sourceEntity, (ERDEntity) targetEntity, true);

                    erdJoin.addCondition(sourceAttribute, targetAttribute);
                    join = erdJoin.createStatementJoin();
                    join.setInner(true);
                    VQBUtils.addJoinToList(VQBUtils.getQueryJoins(plainSelect), join);
                }
            } else {
                erdJoin = (ERDJoin) association;
            }
        }
        return erdJoin;
    }

    private void updateERDJoin(ERDJoin erdJoin) {
        // The join is unlinked from the old entities before retargeting and relinked afterwards,
        // so no entity keeps a stale association.
        erdJoin.getTargetEntity().removeReferenceAssociation(erdJoin, true);
        erdJoin.getSourceEntity().removeAssociation(erdJoin, true);
        erdJoin.setSourceEntity(sourceEntity);
        erdJoin.setTargetEntity(targetEntity);
        erdJoin.getSourceEntity().addAssociation(erdJoin, true);
        erdJoin.getTargetEntity().addReferenceAssociation(erdJoin, true);
    }
}
