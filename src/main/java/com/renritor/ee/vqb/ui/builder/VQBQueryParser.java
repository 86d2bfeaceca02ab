/*
 * Builds an entity diagram from a parsed SELECT and keeps the diagram's checked columns in step
 * with the query's select list. loadDiagramFromQuery resolves the FROM table and each joined table
 * to database entities and adds them to the diagram. It then derives diagram joins from ON
 * clauses, or from column equalities in WHERE for comma joins, checks the selected columns and
 * adds model relations. updateDiagramFromQuery adds nothing: it unchecks every attribute of the
 * existing entities and re-checks those the select list names. One WITH wrapper is unwrapped, and
 * any body that is not a plain select is logged and ignored.
 */
package com.renritor.ee.vqb.ui.builder;

import com.renritor.ee.vqb.VQBConstants;
import com.renritor.ee.vqb.VQBUtils;
import com.renritor.ee.vqb.internal.ui.VQBUIActivator;
import com.renritor.ee.vqb.ui.model.ERDJoin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.WithItem;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;
import org.jkiss.dbeaver.erd.model.ERDUtils;
import org.jkiss.dbeaver.erd.ui.model.EntityDiagram;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.sql.SQLSearchUtils;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.sql.parser.SQLIdentifierDetector;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.utils.CommonUtils;

public class VQBQueryParser {
    private static final Log log = Log.getLog(VQBQueryParser.class);

    private final VQBQueryInfo queryInfo;
    /**
     * May be null; the name-unquoting steps then fall back to double-quote rules.
     */
    private final DBPDataSource dataSource;
    /**
     * Built once from the data source's dialect and passed to every fully qualified name lookup in
     * addQuerySourceItem.
     */
    private SQLIdentifierDetector identifierDetector;

    /**
     * Caches the query's data source and builds the identifier detector from its SQL dialect, so
     * later lookups share the same quoting rules.
     */
    public VQBQueryParser(VQBQueryInfo queryInfo) {
        this.queryInfo = queryInfo;
        this.dataSource = queryInfo.getQuery().getDataSource();

        SQLDialect dialect = SQLUtils.getDialectFromDataSource(dataSource);
        this.identifierDetector = new SQLIdentifierDetector(dialect);
    }

    /**
     * Populates the given diagram with entities and joins; does nothing when the query info holds
     * no parsed select.
     */
    public void loadDiagramFromQuery(DBRProgressMonitor monitor, EntityDiagram diagram) {
        Select parsedQuery = queryInfo.getParsedQuery();
        if (parsedQuery != null) {
            fillDiagramFromSelect(monitor, diagram);
        }
    }

    /**
     * Only re-syncs checkbox state on the diagram's current entities; no entities, joins or
     * relations are added.
     */
    public void updateDiagramFromQuery(DBRProgressMonitor monitor, EntityDiagram diagram) {
        Select parsedQuery = queryInfo.getParsedQuery();
        if (parsedQuery != null) {
            SelectBody selectBody = parsedQuery.getSelectBody();
            if (selectBody instanceof WithItem) {
                selectBody = ((WithItem) selectBody).getSubSelect().getSelectBody();
            }
            if (!(selectBody instanceof PlainSelect)) {
                log.debug("Query is not a plain select: " + selectBody);
                return;
            }

            // Works on a copy of the diagram's entity list, so later lookups do not depend on the
            // diagram's own collection.
            List<ERDEntity> allEntities = new ArrayList<>(diagram.getEntities());
            ERDEntity mainEntity = null;
            for (ERDEntity entity : allEntities) {
                // If several entities are flagged primary, the last one wins; if none is,
                // mainEntity stays null and unqualified columns resolve only through the fallbacks
                // in findEntityByTable.
                if (entity.isPrimary()) {
                    mainEntity = entity;
                }
                for (ERDEntityAttribute attr : entity.getAttributes()) {
                    // Clearing every checkbox first means a column removed from the select list
                    // ends up unchecked after the re-check pass.
                    attr.setChecked(false);
                }
            }

            updateAttributesState((PlainSelect) selectBody, mainEntity, allEntities);
        }
    }

    private void fillDiagramFromSelect(DBRProgressMonitor monitor, EntityDiagram diagram) {
        SelectBody selectBody = queryInfo.getParsedQuery().getSelectBody();
        // Only one level of WITH is unwrapped; its inner body must itself be a plain select to go
        // on.
        if (selectBody instanceof WithItem) {
            selectBody = ((WithItem) selectBody).getSubSelect().getSelectBody();
        }
        if (!(selectBody instanceof PlainSelect)) {
            log.debug("Query is not a plain select: " + selectBody);
            return;
        }

        PlainSelect plainSelect = (PlainSelect) selectBody;

        FromItem fromItem = plainSelect.getFromItem();

        // Null when the FROM item is not a table (for example a sub-select) or cannot be found in
        // the database.
        ERDEntity mainEntity = addQuerySourceItem(monitor, diagram, fromItem);

        List<ERDEntity> allEntities = new ArrayList<>();

        if (mainEntity != null) {
            // The primary flag is what updateDiagramFromQuery later uses to find the main entity
            // again.
            mainEntity.setPrimary(true);
            allEntities.add(mainEntity);
        }

        // Two passes: all joined tables are resolved first, so that a join condition can refer to
        // a table joined later in the list.
        List<Join> joins = plainSelect.getJoins();
        if (!CommonUtils.isEmpty(joins)) {
            // Only joins whose table was resolved get an entry here; the second pass skips the
            // rest.
            Map<Join, ERDEntity> joinEntitiesMap = new HashMap<>();

            for (Join join : joins) {
                ERDEntity joinedEntity = addQuerySourceItem(monitor, diagram, join.getRightItem());
                if (joinedEntity == null) {
                    log.debug("Can't find joined table " + join.getRightItem());
                } else{
                    // Table is resolved
                    allEntities.add(joinedEntity);
                    joinEntitiesMap.put(join, joinedEntity);
                }
            }
            for (Join join : joins) {
                ERDEntity joinedEntity = joinEntitiesMap.get(join);
                if (joinedEntity == null) {
                    continue;
                }
                // An explicit ON expression takes priority; WHERE is only searched for simple
                // comma joins with no ON clause.
                Expression joinExpression = VQBUtils.getJoinOnExpression(join);
                ERDJoin erdJoin = null;
                if (joinExpression != null) {
                    erdJoin = addJoinOnExpression(allEntities, joinedEntity, joinExpression);
                } else if (join.isSimple() && plainSelect.getWhere() != null) {
                    // Starts with a null join so the first matching WHERE equality creates it;
                    // matched equalities are taken out of the query's WHERE by addJoinOnCondition.
                    erdJoin = addJoinOnCondition(null, allEntities, joinedEntity, mainEntity, plainSelect.getWhere());
                }
                if (erdJoin == null) {
                    // Fallback with no column conditions, so every resolved joined table is still
                    // linked to the main entity in the diagram.
                    erdJoin = new ERDJoin(joinedEntity, mainEntity, false);
                }
                // Links the diagram join back to the parsed join clause it came from.
                erdJoin.setUserData(join);
            }
        }

        // If there are no joins - check aliases option
        if (allEntities.size() == 1 && mainEntity != null && fromItem instanceof Table) {
            Table mainTable = (Table) fromItem;
            // An alias is generated only when the preference is on and the single FROM table has
            // none of its own.
            if (VQBUIActivator.getDefault().getPreferences().getBoolean(VQBConstants.PREF_ADD_ALIAS_ALWAYS) && mainTable.getAlias() == null) {
                // Let's add some alias to case of query without joins
                String entityAlias = VQBUtils.generateEntityAlias(diagram, allEntities, mainEntity.getObject());
                // When no alias can be generated nothing is changed; otherwise the alias is
                // written to the entity, to the parsed table and to the query info so all three
                // agree.
                if (entityAlias != null) {
                    mainEntity.setAlias(entityAlias);
                    mainTable.setAlias(new Alias(entityAlias, false));
                    VQBUtils.updateTableAlias(queryInfo, mainTable, mainTable.getAlias());
                }
            }
        }

        // Update attributes
        updateAttributesState(plainSelect, mainEntity, allEntities);

        // Add model relations
        for (ERDEntity entity : allEntities) {
            // Runs after all entities exist, so relations between tables in this query can be
            // found.
            entity.addModelRelations(monitor, diagram, false, false);
        }
    }

    /**
     * Walks the select list in order. A plain column checks the matching attribute, and table.*
     * checks all attributes of that table. Function calls, literals and other item kinds are
     * skipped.
     */
    private void updateAttributesState(PlainSelect plainSelect, ERDEntity mainEntity, List<ERDEntity> allEntities) {
        List<SelectItem> selectItems = plainSelect.getSelectItems();
        if (selectItems != null) {
            for (int i = 0; i < selectItems.size(); i++) {
                SelectItem item = selectItems.get(i);

                if (item instanceof SelectExpressionItem) {
                    // Simple expression - find ERD column to check its checkbox
                    Expression itemExpression = ((SelectExpressionItem) item).getExpression();
                    // Expressions such as functions or arithmetic have no single attribute to
                    // check.
                    if (!(itemExpression instanceof Column)) {
                        // Not a simple column - skip it
                        continue;
                    }
                    Column column = (Column) itemExpression;
                    String columnName;
                    if (dataSource != null) {
                        // Column names are unquoted with the data source's rules so they can be
                        // compared with attribute names.
                        columnName = DBUtils.getUnQuotedIdentifier(dataSource, column.getColumnName());
                    } else {
                        columnName = DBUtils.getUnQuotedIdentifier(column.getColumnName(), "\"", "\"");
                    }

                    final Table columnTable = column.getTable();

                    // For an unqualified column the parser table has no alias and an empty name,
                    // so findEntityByTable returns the main entity passed in here.
                    ERDEntity attrEntity = findEntityByTable(allEntities, mainEntity, columnTable);
                    if (attrEntity == null) {
                        // A null table reference can still be placed when the query has just one
                        // entity: every column must belong to it.
                        if (mainEntity != null && allEntities.size() == 1) {
                            attrEntity = mainEntity;
                        } else {
                            log.debug("Can't detect table column " + columnName);
                        }
                    }

                    if (attrEntity != null) {
                        // Matches by attribute name; a column missing from the entity leaves the
                        // diagram unchanged.
                        ERDEntityAttribute erdAttr = DBUtils.findObject(attrEntity.getAttributes(), columnName);
                        if (erdAttr != null) {
                            // Check it
                            erdAttr.setChecked(true);
                            // Set select item to ensure the order of attributes
                            erdAttr.setUserData(item);
                            Alias itemAlias = ((SelectExpressionItem) item).getAlias();
                            // Only a non-empty alias is copied; an item with no alias leaves any
                            // earlier attribute alias in place.
                            if (itemAlias != null && !CommonUtils.isEmpty(itemAlias.getName())) {
                                erdAttr.setAlias(itemAlias.getName());
                            }
                        }
                    } else {
                        log.debug("Can't detect column table: " + itemExpression);
                    }
                } else if (item instanceof AllTableColumns) {
                    Table table = ((AllTableColumns) item).getTable();
                    // For a.* the qualifier "a" is matched against entity aliases first, then
                    // table names.
                    ERDEntity attrEntity = findEntityByTable(allEntities, mainEntity, table);
                    if (attrEntity != null) {
                        for (ERDEntityAttribute attr : attrEntity.getAttributes()) {
                            attr.setChecked(true);
                            // Set select item to ensure the order of attributes
                            attr.setUserData(item);
                        }
                    } else {
                        log.debug("Can't detect selected table " + item);
                    }
                }
            }
        }
    }

    /**
     * Walks WHERE through AND nodes, threading the same join through the recursion. An equality
     * under OR does not always hold, so it stays in WHERE.
     * The first matching column equality creates the join; later ones add conditions to it.
     * Returns the join unchanged, possibly null, when nothing applies.
     */
    private ERDJoin addJoinOnCondition(ERDJoin join, List<ERDEntity> allEntities, ERDEntity joinedEntity, ERDEntity mainEntity, Expression expr) {
        // The helpers strip any layers of parentheses and return null for anything that is not a
        // binary expression.
        Expression leftExpression = extractLeftExpression(expr);
        Expression rightExpression = extractRightExpression(expr);

        if (expr instanceof AndExpression) {
            join = addJoinOnCondition(join, allEntities, joinedEntity, mainEntity, leftExpression);
            join = addJoinOnCondition(join, allEntities, joinedEntity, mainEntity, rightExpression);
        } else if (expr instanceof EqualsTo &&
            leftExpression instanceof Column &&
            rightExpression instanceof Column)
        {
            // Simple column equals expression
            Table leftTable = ((Column) leftExpression).getTable();
            Table rightTable = ((Column) rightExpression).getTable();
            if (leftTable == null || rightTable == null) {
                return join;
            }
            // The joined entity is the fallback for a table reference with no alias and an empty
            // name.
            ERDEntity leftEntity = findEntityByTable(allEntities, joinedEntity, leftTable);
            ERDEntity rightEntity = findEntityByTable(allEntities, joinedEntity, rightTable);
            if (leftEntity == null || rightEntity == null) {
                // Unknown table (sub-query maybe?)
                return join;
            }
            // An equality between two other tables does not describe this join, so it is left for
            // the join of one of those tables.
            if (leftEntity != joinedEntity && rightEntity != joinedEntity) {
                // Join on tables different from the one we are joining in
                return join;
            }

            String leftColumnName = ((Column) leftExpression).getColumnName();
            String rightColumnName = ((Column) rightExpression).getColumnName();
            if (CommonUtils.isEmpty(leftColumnName) || CommonUtils.isEmpty(rightColumnName)) {
                return join;
            }

            ERDEntityAttribute leftAttribute = DBUtils.findObject(leftEntity.getAttributes(), leftColumnName);
            ERDEntityAttribute rightAttribute = DBUtils.findObject(rightEntity.getAttributes(), rightColumnName);
            if (leftAttribute == null || rightAttribute == null) {
                // No such columns
                return join;
            }

            // Reached only after both columns resolved, so the equality is removed from WHERE only
            // when it becomes a join condition.
            queryInfo.excludeWhereCondition(expr);
            // Keeps the joined entity first. For example, WHERE m.id = j.m_id, with m as main and
            // j as joined, becomes a join from j.m_id to m.id.
            if (rightEntity == joinedEntity && leftEntity == mainEntity) {
                // Reverse entities and attributes
                ERDEntity tmpE = leftEntity;
                leftEntity = rightEntity;
                rightEntity = tmpE;
                ERDEntityAttribute tmpA = leftAttribute;
                leftAttribute = rightAttribute;
                rightAttribute = tmpA;
            }

            // Create new join (if not yet)
            if (join == null) {
                // The first matching equality fixes which two entities the join connects; later
                // equalities only add attribute pairs to it.
                join = new ERDJoin(leftEntity, rightEntity, false);
            }
            join.addCondition(leftAttribute, rightAttribute);
        }
        return join;
    }

    /**
     * Removes every layer of parentheses before taking the left operand; for "((a = b))" it
     * returns a.
     */
    private Expression extractLeftExpression(Expression expr) {
        while (expr instanceof Parenthesis) {
            expr = ((Parenthesis) expr).getExpression();
        }
        if (expr instanceof BinaryExpression) {
            return ((BinaryExpression) expr).getLeftExpression();
        }
        return null;
    }

    /**
     * Mirror of extractLeftExpression for the right operand.
     */
    private Expression extractRightExpression(Expression expr) {
        while (expr instanceof Parenthesis) {
            expr = ((Parenthesis) expr).getExpression();
        }
        if (expr instanceof BinaryExpression) {
            return ((BinaryExpression) expr).getRightExpression();
        }
        return null;
    }

    /**
     * Only binary ON expressions are examined; any other kind, such as one wrapped in parentheses,
     * yields null and the caller falls back to a join without conditions.
     */
    private ERDJoin addJoinOnExpression(List<ERDEntity> allEntities, ERDEntity joinedEntity, Expression joinExpression) {
        ERDJoin join = null;
        if (joinExpression instanceof BinaryExpression) {
            join = makeJoinFromCondition(join, allEntities, joinedEntity, (BinaryExpression) joinExpression);
        }
        return join;
    }

    /**
     * Walks AND trees recursively, threading one join through the calls. Unlike the WHERE variant
     * it removes nothing from the query, and it does not require the joined entity to be one side
     * of each equality.
     */
    private ERDJoin makeJoinFromCondition(ERDJoin join, List<ERDEntity> allEntities, ERDEntity joinedEntity, BinaryExpression joinExpression) {
        Expression leftExpression = joinExpression.getLeftExpression();
        Expression rightExpression = joinExpression.getRightExpression();
        if (joinExpression instanceof AndExpression) {
            // AND operands that are not binary, such as parenthesized groups, are skipped.
            if (joinExpression.getLeftExpression() instanceof BinaryExpression) {
                join = makeJoinFromCondition(join, allEntities, joinedEntity, (BinaryExpression) joinExpression.getLeftExpression());
            }
            if (joinExpression.getRightExpression() instanceof BinaryExpression) {
                join = makeJoinFromCondition(join, allEntities, joinedEntity, (BinaryExpression) joinExpression.getRightExpression());
            }
        } else if (joinExpression instanceof EqualsTo &&
            leftExpression instanceof Column &&
            rightExpression instanceof Column)
        {
            // Simple column equals expression
            Table leftTable = ((Column) leftExpression).getTable();
            Table rightTable = ((Column) rightExpression).getTable();
            if (leftTable == null || rightTable == null) {
                return join;
            }
            ERDEntity leftEntity = findEntityByTable(allEntities, joinedEntity, leftTable);
            ERDEntity rightEntity = findEntityByTable(allEntities, joinedEntity, rightTable);
            // Puts the joined entity first. For example, while joining b, ON a.id = b.a_id becomes
            // left b.a_id and right a.id.
            if (joinedEntity == rightEntity) {
                ERDEntity tmp = leftEntity;
                leftEntity = rightEntity;
                rightEntity = tmp;
                Expression tmpExp = leftExpression;
                leftExpression = rightExpression;
                rightExpression = tmpExp;
            }
            // The null check comes after the swap, so an unresolved side stops the step whichever
            // side it was on.
            if (leftEntity == null || rightEntity == null) {
                return join;
            }
            // Create new join (if not yet)
            if (join == null) {
                // The join is created before the column checks, so an equality with unknown column
                // names still yields a join, just without that condition.
                join = new ERDJoin(leftEntity, rightEntity, false);
            }
            String leftColumnName = ((Column) leftExpression).getColumnName();
            String rightColumnName = ((Column) rightExpression).getColumnName();
            if (CommonUtils.isEmpty(leftColumnName) || CommonUtils.isEmpty(rightColumnName)) {
                return join;
            }

            ERDEntityAttribute leftAttribute = DBUtils.findObject(leftEntity.getAttributes(), leftColumnName);
            ERDEntityAttribute rightAttribute = DBUtils.findObject(rightEntity.getAttributes(), rightColumnName);
            if (leftAttribute == null || rightAttribute == null) {
                return join;
            }
            join.addCondition(leftAttribute, rightAttribute);
        } else {
            // Operators other than AND and column equality, for example OR or <, leave the join as
            // it was.
            log.debug("Can't use expression [" + joinExpression + "] in ERD join. Skip.");
        }
        return join;
    }

    /**
     * Resolution order: an explicit alias matched against entity aliases, then the fallback for a
     * reference with no alias and no name, then a scan that compares the name with entity aliases
     * and finally with entity names filtered by catalog and schema.
     */
    private ERDEntity findEntityByTable(List<ERDEntity> allEntities, ERDEntity joinedEntity, Table table) {
        if (table == null) {
            return null;
        }
        // A qualifier such as "o" in o.id is parsed as a table named "o" with no alias; the scan
        // below then matches it against the entity alias "o".
        String alias = table.getAlias() != null ? table.getAlias().getName() : null;
        String tableName;
        if (dataSource != null) {
            tableName = DBUtils.getUnQuotedIdentifier(dataSource, table.getName());
        } else {
            tableName = DBUtils.getUnQuotedIdentifier(table.getName(), "\"", "\"");
        }

        String tableSchemaName = table.getSchemaName();
        if (tableSchemaName != null) {
            if (dataSource != null) {
                tableSchemaName = DBUtils.getUnQuotedIdentifier(dataSource, tableSchemaName);
            } else {
                tableSchemaName = DBUtils.getUnQuotedIdentifier(tableSchemaName, "\"", "\"");
            }
        }

        // When an alias is given but no entity carries it, resolution falls through to the name
        // scan.
        if (CommonUtils.isEmpty(alias)) {
            if (CommonUtils.isEmpty(tableName)) {
                // Probably no joins
                return joinedEntity;
            }
        } else {
            // Check alias
            for (ERDEntity erdEntity : allEntities) {
                if (alias.equals(erdEntity.getAlias())) {
                    return erdEntity;
                }
            }
        }
        for (ERDEntity erdEntity : allEntities) {
            // Checked before the catalog and schema filters, so a qualifier equal to an entity's
            // alias wins even if it also names another table.
            if (tableName.equals(erdEntity.getAlias())) {
                return erdEntity;
            }
            final DBSEntity entity = erdEntity.getObject();
            if (table.getDatabase() != null && !CommonUtils.isEmpty(table.getDatabase().getDatabaseName())) {
                DBSCatalog catalog = DBUtils.getParentOfType(DBSCatalog.class, entity);
                // The catalog name must match exactly; an entity with no catalog parent is skipped
                // when the reference names a database.
                if (catalog == null || !catalog.getName().equals(table.getDatabase().getDatabaseName())) {
                    continue;
                }
            }
            if (!CommonUtils.isEmpty(tableSchemaName)) {
                DBSSchema schema = DBUtils.getParentOfType(DBSSchema.class, entity);
                // The same exact-match rule applies to the schema when the reference names one.
                if (schema == null || !schema.getName().equals(tableSchemaName)) {
                    continue;
                }
            }
            // Compared exactly after unquoting, with no case folding.
            if (entity.getName().equals(tableName)) {
                return erdEntity;
            }
        }
        return null;
    }

    /**
     * Only plain table references are resolved; sub-selects and other FROM items return null.
     */
    private ERDEntity addQuerySourceItem(DBRProgressMonitor monitor, EntityDiagram diagram, FromItem fromItem) {
        if (fromItem instanceof Table) {
            Table table = (Table) fromItem;
            // Looks the data source up again from the query rather than using the cached field;
            // without a live connection nothing can be resolved.
            final DBPDataSource dataSource = queryInfo.getQuery().getDataSource();
            if (dataSource == null) {
                log.error("Can't create query builder without live connection");
                return null;
            }
            DBSObjectContainer container = DBUtils.getAdapter(DBSObjectContainer.class, dataSource);
            if (container == null) {
                log.error("Data source " + dataSource.getName() + " is not an object container");
                return null;
            }
            // Builds the qualified name in the order database, schema, table, leaving out parts
            // the reference does not give.
            List<String> nameList = new ArrayList<>();
            if (table.getDatabase() != null && !CommonUtils.isEmpty(table.getDatabase().getDatabaseName())) {
                nameList.add(table.getDatabase().getDatabaseName());
            }
            if (!CommonUtils.isEmpty(table.getSchemaName())) {
                nameList.add(table.getSchemaName());
            }
            nameList.add(table.getName());

            // The default context's selected objects (such as the current catalog or schema) serve
            // as extra search roots for partly qualified names.
            DBSObject[] selectedObjects = DBUtils.getSelectedObjects(monitor, DBUtils.getDefaultContext(dataSource, false));
            DBSObjectContainer[] selectedContainers = new DBSObjectContainer[selectedObjects.length];
            for (int i = 0; i < selectedObjects.length; i++) {
                selectedContainers[i] = DBUtils.getAdapter(DBSObjectContainer.class, selectedObjects[i]);
            }

            // The data source root is searched first; if that fails, each selected container is
            // tried in order and the first hit wins.
            DBSObject object = SQLSearchUtils.findObjectByFQN(
                monitor, container,
                queryInfo.getExecutionContext(),
                nameList,
                false,
                identifierDetector);

            if (object == null) {
                for (DBSObjectContainer oc : selectedContainers) {
                    if (oc != null) {
                        object = SQLSearchUtils.findObjectByFQN(
                            monitor,
                            oc,
                            queryInfo.getExecutionContext(),
                            nameList,
                            false,
                            identifierDetector);
                        if (object != null) {
                            break;
                        }
                    }
                }
            }

            // Objects that are not entities, and failed lookups, give null and are not added.
            if (object instanceof DBSEntity) {
                ERDEntity entity = ERDUtils.makeEntityFromObject(monitor, diagram, Collections.emptyList(), (DBSEntity) object, fromItem);
                // The SQL alias is copied onto the entity so findEntityByTable can resolve
                // alias-qualified columns.
                if (fromItem.getAlias() != null) {
                    entity.setAlias(fromItem.getAlias().getName());
                }
                // The entity is added to the diagram before it is returned, so callers receive an
                // entity the diagram already holds.
                diagram.addEntity(entity, false);
                return entity;
            }
        }
        return null;
    }
}
