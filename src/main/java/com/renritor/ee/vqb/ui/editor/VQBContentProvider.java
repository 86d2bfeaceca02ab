/*
 * Supplies diagram content for a visual query builder and keeps the editor's SELECT statement in
 * step with it. When an entity is added, it builds a JSqlParser Table for that entity, optionally
 * qualified and aliased, and stores it as the entity's user data. If the SELECT has no FROM item
 * yet, that Table becomes the FROM item. When an association is auto-created, it builds an ERDJoin
 * from foreign-key column pairs and adds or updates the matching JOIN in the same PlainSelect. It
 * then moves joins whose left table is not yet joined to the end of the list. Both overrides share
 * state through the editor part's query info, data source and diagram.
 */
package com.renritor.ee.vqb.ui.editor;

import com.renritor.ee.vqb.VQBConstants;
import com.renritor.ee.vqb.VQBUtils;
import com.renritor.ee.vqb.internal.ui.VQBUIActivator;
import com.renritor.ee.vqb.ui.builder.VQBQueryInfo;
import com.renritor.ee.vqb.ui.model.ERDJoin;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Database;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.model.ERDContainer;
import org.jkiss.dbeaver.erd.model.ERDDiagram;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;
import org.jkiss.dbeaver.erd.model.ERDUtils;
import org.jkiss.dbeaver.erd.ui.model.ERDContentProviderDecorated;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableForeignKeyColumn;
import org.jkiss.utils.CommonUtils;

/**
 * Simple content provider
 */
public class VQBContentProvider extends ERDContentProviderDecorated {

    private static final Log log = Log.getLog(VQBContentProvider.class);

    /**
     * Source of the query info, data source and diagram that both overrides read and change.
     */
    private final VQBEditorPart editorPart;

    public VQBContentProvider(VQBEditorPart editorPart) {
        this.editorPart = editorPart;
    }

    @Override
    public boolean allowEntityDuplicates() {
        // Returning true lets the same database table be placed on the diagram more than once.
        return true;
    }

    @Override
    public void fillEntityFromObject(
        @NotNull DBRProgressMonitor monitor,
        @NotNull ERDDiagram diagram,
        List<ERDEntity> otherEntities,
        @NotNull ERDEntity erdEntity)
    {
        // The superclass fills the entity first; the user-data check below then stops a second
        // call on the same entity from building another Table or taking over the FROM item again.
        super.fillEntityFromObject(monitor, diagram, otherEntities, erdEntity);
        if (erdEntity.getUserData() != null) {
            // Already prepared
            return;
        }

        DBSEntity entity = erdEntity.getObject();
        // FQ names processing
        DBSCatalog catalog = DBUtils.getParentOfType(DBSCatalog.class, entity);
        DBSSchema schema = DBUtils.getParentOfType(DBSSchema.class, entity);
        // Add default table statement
        VQBQueryInfo queryInfo = editorPart.getQueryInfo();
        Table fromItem = new Table();
        // The name starts as the entity's own quoted identifier; schema and database parts are
        // added only when the fully-qualified-names preference is on.
        fromItem.setName(DBUtils.getQuotedIdentifier(entity));
        boolean useFQN = VQBUIActivator.getDefault().getPreferences().getBoolean(VQBConstants.PREF_USE_FQ_NAMES);
        if (useFQN) {
            String entityName = DBUtils.getObjectFullName(entity, DBPEvaluationContext.DML);
            // A schema wins over a catalog for the schema slot, so a table under both yields
            // schema.table here.
            if (schema != null) {
                fromItem.setSchemaName(DBUtils.getQuotedIdentifier(schema));
            } else if (catalog != null) {
                // Set catalog name as schema name. It wont compile in ANSI SQL but some may need it.
                fromItem.setSchemaName(DBUtils.getQuotedIdentifier(catalog));
            }
            // The catalog becomes the database part only when both parents exist and the DML full
            // name begins with the quoted catalog, giving catalog.schema.table only where the full
            // name itself carries the catalog.
            if (schema != null && catalog != null) {
                // Set real CAT as database?
                if (entityName.startsWith(DBUtils.getQuotedIdentifier(catalog))) {
                    fromItem.setDatabase(new Database(DBUtils.getQuotedIdentifier(catalog)));
                }
            }
        }
        boolean isAliasAlways = VQBUIActivator.getDefault().getPreferences().getBoolean(VQBConstants.PREF_ADD_ALIAS_ALWAYS);
        if (isAliasAlways) {
            // Generate alias
            String entityAlias = VQBUtils.generateEntityAlias(diagram, otherEntities, entity);
            erdEntity.setAlias(entityAlias);
            Alias alias = new Alias(entityAlias);
            // The alias is rendered without the AS keyword, for example "orders o" rather than
            // "orders AS o".
            alias.setUseAs(false);
            fromItem.setAlias(alias);
        }

        // User data is set before the data source check, so an entity from another data source is
        // still marked prepared and keeps its Table, but never becomes the FROM item.
        erdEntity.setUserData(fromItem);
        PlainSelect plainSelect = queryInfo.getPlainSelect();
        // Only an entity added while the SELECT has no FROM item becomes primary; later entities
        // enter the statement only through joins.
        if (plainSelect != null && plainSelect.getFromItem() == null) {
            if (entity.getDataSource() != editorPart.getDataSource()) {

                // Wrong data source
                return;
            }
            plainSelect.setFromItem(fromItem);
            erdEntity.setPrimary(true);
        }
    }

    @Override
    public ERDAssociation createAutoAssociation(ERDContainer diagram, @NotNull DBSEntityAssociation object, @NotNull ERDEntity sourceEntity, @NotNull ERDEntity targetEntity, boolean reflect)
    {
        // A null result means no association is created, both here and in each early exit below.
        if (!VQBUIActivator.getDefault().getPreferences().getBoolean(VQBConstants.PREF_AUTO_CREATE_JOINS)) {
            return null;
        }
        if (sourceEntity.hasAssociationsWith(targetEntity) ||
            targetEntity.hasAssociationsWith(sourceEntity))
        {
            // Source and target table are already associated
            return null;
        }

        if (sourceEntity == targetEntity) {
            // Self associations are not supported
            return null;
        }
        // If target entity already participates in query then swap source and target
        boolean reverseAssoc = false;
        // The target counts as already in the query if it is primary or has any references or
        // associations. The entities are swapped so the new table becomes the join target. Only
        // the source's references are checked when deciding that both are already in the
        // statement.
        if (targetEntity.isPrimary() || !CommonUtils.isEmpty(targetEntity.getReferences()) || !CommonUtils.isEmpty(targetEntity.getAssociations())) {
            reverseAssoc = true;
            if (!CommonUtils.isEmpty(sourceEntity.getReferences())) {
                // Both entities participate in query already
                log.debug("Both entities '" + sourceEntity.getName() + "' and '" + targetEntity.getName() + "' already participate in statement");
                return null;
            }
            // Swap and resume
            ERDEntity tmp = sourceEntity;
            sourceEntity = targetEntity;
            targetEntity = tmp;
        }

        // Build join
        ERDJoin erdJoin = new ERDJoin(sourceEntity, targetEntity, reflect);
        if (object instanceof DBSEntityReferrer) {
            try {
                // Attribute references are read without progress reporting.
                List<? extends DBSEntityAttributeRef> attrRefs = ((DBSEntityReferrer) object).getAttributeReferences(new VoidProgressMonitor());
                if (!CommonUtils.isEmpty(attrRefs)) {
                    for (DBSEntityAttributeRef attrRef : attrRefs) {
                        // Only foreign-key columns give conditions: the source attribute is the
                        // key column and the target is the column it references. After an entity
                        // swap they are swapped too, so each stays on its own entity's side.
                        if (attrRef instanceof DBSTableForeignKeyColumn) {
                            DBSEntityAttribute targetAttr = ((DBSTableForeignKeyColumn) attrRef).getReferencedColumn();
                            DBSEntityAttribute sourceAttr = attrRef.getAttribute();
                            if (reverseAssoc) {
                                DBSEntityAttribute tmp = targetAttr;
                                targetAttr = sourceAttr;
                                sourceAttr = tmp;
                            }
                            if (sourceAttr != null && targetAttr != null) {
                                ERDEntityAttribute erdSourceAttr = ERDUtils.getAttributeByModel(sourceEntity, sourceAttr);
                                ERDEntityAttribute erdTargetAttr = ERDUtils.getAttributeByModel(targetEntity, targetAttr);
                                // A pair is skipped when either attribute cannot be found on its
                                // diagram entity, so a join may end up with fewer conditions than
                                // the key has columns.
                                if (erdSourceAttr != null && erdTargetAttr != null) {
                                    erdJoin.addCondition(erdSourceAttr, erdTargetAttr);
                                }
                            }
                        }
                    }
                }
            } catch (DBException e) {
                // On a lookup failure the error is only logged; the join is still built and
                // returned with whatever conditions were added before it.
                log.error("Error resolving ERD association attributes", e);
            }
        }

        // Update statement
        PlainSelect plainSelect = editorPart.getQueryInfo().getPlainSelect();
        if (plainSelect != null) {
            // Add join to query
            Join join = VQBUtils.findEntityJoin(editorPart.getDiagram(), plainSelect, null, targetEntity);
            if (join == null) {
                join = erdJoin.createStatementJoin();
                VQBUtils.getQueryJoins(plainSelect).add(join);
            } else {
                erdJoin.updateStatementJoin(join);
            }

            // Move joins whose left table is not joined yet to the end
            List<Join> plainSelectJoins = plainSelect.getJoins();
            // Reordering only matters with two or more joins.
            if (!CommonUtils.isEmpty(plainSelectJoins) && plainSelectJoins.size() > 1) {
                Table fromItemTable = null;
                FromItem fromItem = plainSelect.getFromItem();
                if (fromItem instanceof Table) {
                    fromItemTable = (Table) fromItem;
                }
                // Each join but the last is checked once at its current place, so a join shifted
                // into the slot of a moved one is checked too.
                for (Join listJoin : new ArrayList<>(plainSelectJoins.subList(0, plainSelectJoins.size() - 1))) {
                    // The index is looked up again on each pass because earlier moves shift
                    // positions.
                    int i = plainSelectJoins.indexOf(listJoin);
                    Expression onExpression = VQBUtils.getJoinOnExpression(listJoin);
                    if (onExpression != null) {
                        Table leftTable = null;
                        // Only a plain "x.a = y.b" ON expression yields a left table; any other
                        // expression leaves it null.
                        if (onExpression instanceof EqualsTo) {
                            Expression leftExpression = ((EqualsTo) onExpression).getLeftExpression();
                            if (leftExpression instanceof Column) {
                                leftTable = ((Column) leftExpression).getTable();
                            }
                        }
                        // A join whose left side is the FROM table can be evaluated in place.
                        if (leftTable != null && fromItemTable != null && VQBUtils.equalTables(leftTable, fromItemTable)) {
                            //don't do anything, move to the next
                            continue;
                        }
                        // At position 0 no earlier join can supply the left table, so the join
                        // moves to the end. For example, FROM a JOIN c ON b.id = c.id JOIN b ON
                        // a.id = b.id becomes FROM a JOIN b … JOIN c …
                        if (i == 0) {
                            plainSelectJoins.remove(listJoin);
                            plainSelectJoins.add(listJoin);
                        } else {
                            boolean tableInJoin = false;
                            // Compares the left table with the right-hand tables of the joins at
                            // positions 0 through i, including this join's own.
                            for (int j = 0; j <= i; j++) {
                                if (VQBUtils.equalTables(leftTable,(Table) plainSelectJoins.get(j).getRightItem())) {
                                    tableInJoin = true;
                                    break;
                                }
                            }
                            if (!tableInJoin) {
                                plainSelectJoins.remove(listJoin);
                                plainSelectJoins.add(listJoin);
                            }
                        }
                    }
                }
            }


        }

        // The join is returned even when no conditions were found.
        return erdJoin;
    }

}
