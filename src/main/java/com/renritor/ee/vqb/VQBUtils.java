/*
 * Keeps a JSqlParser PlainSelect in step with the query builder's ERD diagram, in which each
 * ERDEntity carries its FROM item as user data and each join association carries its Join. The two
 * equalTables methods decide, from alias, catalog or database, schema and name, whether a parsed
 * Table refers to an entity or to another Table, and most of the statement editing builds on them.
 * Adding an entity adds * to an empty select list when it is the FROM table, or else a bare JOIN
 * placed before joins whose ON starts with its columns. Removing one strips its joins and every
 * condition, select item, grouping and ordering that mentions it, and alias changes re-point
 * columns. The grouping helpers wrap select items in COUNT or unwrap aggregates once GROUP BY is
 * gone, and the editing helpers change the passed statement objects in place.
 */
package com.renritor.ee.vqb;

import com.renritor.ee.vqb.internal.ui.VQBUIActivator;
import com.renritor.ee.vqb.ui.builder.VQBQueryInfo;
import com.renritor.ee.vqb.ui.editor.VQBEditorPart;
import com.renritor.ee.vqb.ui.model.ERDJoin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.eclipse.gef.EditPart;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.erd.model.ERDAssociation;
import org.jkiss.dbeaver.erd.model.ERDContainer;
import org.jkiss.dbeaver.erd.model.ERDDiagram;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.model.ERDEntityAttribute;
import org.jkiss.dbeaver.erd.ui.editor.ERDGraphicalViewer;
import org.jkiss.dbeaver.erd.ui.model.EntityDiagram;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.utils.CommonUtils;

/**
 * Visual query builder utils
 */
public class VQBUtils {

    /**
     * Both casts assume the edit part sits in the query builder's ERD viewer inside a
     * VQBEditorPart; any other viewer or editor makes the call throw ClassCastException.
     */
    public static VQBEditorPart getQueryBuilderEditor(EditPart editPart) {
        ERDGraphicalViewer viewer = (ERDGraphicalViewer) editPart.getViewer();
        return (VQBEditorPart) viewer.getEditor();
    }

    public static VQBQueryInfo getQueryInfo(EditPart editPart) {
        return getQueryBuilderEditor(editPart).getQueryInfo();
    }

    /**
     * Reads the diagram through the viewer's editor without casting it to VQBEditorPart.
     */
    public static EntityDiagram getDiagram(EditPart editPart) {
        ERDGraphicalViewer viewer = (ERDGraphicalViewer) editPart.getViewer();
        return viewer.getEditor().getDiagram();
    }

    /**
     * Returns its argument unchanged; collectNestedConditions passes every node through it before
     * checking the node's class.
     */
    public static Expression unwrapExpression(Expression expr) {
        return expr;
    }

    /**
     * Flattens a run of one binary operator into its operands, recursing while a node has exactly
     * the class of its parent. Example: with parent `(a AND b) AND c` and expr its left `a AND b`,
     * both are AndExpression, so `a` and `b` are added; an OR or a parenthesised group under an
     * AND is added whole. Conditions the query info marks as excluded are left out, and parentExpr
     * must be non-null whenever expr is binary.
     */
    public static void collectNestedConditions(VQBQueryInfo queryInfo, List<Expression> nestedConditions, Expression parentExpr, Expression expr) {
        expr = unwrapExpression(expr);
        if (expr instanceof BinaryExpression && expr.getClass() == parentExpr.getClass()) {
            collectNestedConditions(queryInfo, nestedConditions, expr, ((BinaryExpression) expr).getLeftExpression());
            collectNestedConditions(queryInfo, nestedConditions, expr, ((BinaryExpression) expr).getRightExpression());
        } else {
            if (!queryInfo.isConditionExcluded(expr)) {
                nestedConditions.add(expr);
            }
        }
    }

    /**
     * Only AND, OR and parentheses count as compound; comparisons such as = are binary but not
     * compound.
     */
    public static boolean isCompoundExpression(Expression expr) {
        return expr instanceof AndExpression || expr instanceof OrExpression || expr instanceof Parenthesis;
    }

    /**
     * The entity's user data must be a FromItem or the cast throws; a FROM item that is not a
     * plain Table, such as a subquery, gives null.
     */
    public static Table getTableFromEntity(ERDEntity erdEntity) {
        FromItem fromItem = (FromItem) erdEntity.getUserData();
        return fromItem instanceof Table ? (Table) fromItem : null;
    }

    /**
     * Never returns null: a missing join list is created and set on the statement first, so joins
     * added to the returned list land in the query.
     */
    @NotNull
    public static List<Join> getQueryJoins(PlainSelect plainSelect) {
        List<Join> joins = plainSelect.getJoins();
        if (joins == null) {
            joins = new ArrayList<>();
            plainSelect.setJoins(joins);
        }
        return joins;
    }

    /**
     * Null when the join has no ON expression, for example a comma-style join.
     */
    public static Expression getJoinOnExpression(Join join) {
        // Expects a non-null ON list; removeTableReferences stores an empty list when it drops
        // every ON condition, which this then reports as null.
        return join.getOnExpressions().isEmpty() ? null : join.getOnExpression();
    }

    /**
     * Inserts the join before the first join whose ON starts with a column of the joined table, so
     * the table is declared before it is referenced; otherwise appends it.
     */
    public static void addJoinToList(List<Join> joins, Join join) {
        // Only an EqualsTo whose left side is a column is checked. Example: with joins [JOIN b ON
        // o.id = b.oid] and a new JOIN o, the left column's table `o` matches, so JOIN o goes in
        // at index 0; `b.oid = o.id` would not match and the join would be appended.
        for (int i = 0; i < joins.size(); i++) {
            Expression onExpression = getJoinOnExpression(joins.get(i));
            if (onExpression instanceof EqualsTo && ((EqualsTo) onExpression).getLeftExpression() instanceof Column &&
                join.getRightItem() instanceof Table &&
                equalTables(((Column) ((EqualsTo) onExpression).getLeftExpression()).getTable(), (Table) join.getRightItem())) {
                joins.add(i, join);
                return;
            }
        }
        joins.add(join);
    }

    /**
     * Takes back what a join made by dragging added to the statement: its last condition. A join
     * left without conditions is unlinked from its entities; its JOIN leaves the query only when it
     * repeats another JOIN of the same table, so the joined table stays.
     */
    public static void deleteJoin(ERDDiagram diagram, ERDAssociation association, PlainSelect plainSelect) {
        if (association == null) {
            return;
        }
        // The association's user data is the Join it stands for.
        Join join = (Join) association.getUserData();
        List<ERDEntityAttribute> sourceAttributes = association.getSourceAttributes();
        // Source and target attributes are paired by index. After the last source is removed,
        // size() is that pair's index; with 3 pairs, index 2 is dropped from both lists.
        if (!sourceAttributes.isEmpty()) {
            sourceAttributes.remove(sourceAttributes.size() - 1);
            association.getTargetAttributes().remove(sourceAttributes.size());
        }
        ((ERDJoin) association).updateStatementJoin(join);
        if (sourceAttributes.isEmpty()) {
            List<Join> joins = getQueryJoins(plainSelect);
            // Right items are compared by identity, so only a second Join holding the very same
            // FromItem object counts as a repeat.
            if (joins.stream().anyMatch(other -> other != join && other.getRightItem() == join.getRightItem())) {
                joins.remove(join);
            }
            association.getSourceEntity().removeAssociation(association, true);
            association.getTargetEntity().removeReferenceAssociation(association, true);
        }
    }

    /**
     * Joins on a subquery or other non-table item never match.
     */
    public static boolean isEntityJoin(Join join, ERDEntity entity) {
        if (join.getRightItem() instanceof Table && equalTables((Table) join.getRightItem(), entity)) {
            return true;
        }
        return false;
    }

    /**
     * Both null gives true, one null false. The table name is unquoted for the data source before
     * comparing. Catalog and schema are checked only when both sides have them, and the schema
     * name is compared as written. Without two aliases, a match needs equal names with no alias on
     * either side, or a cross match of name and alias: a column qualifier parsed as Table `o`
     * matches entity `orders` aliased `o`.
     */
    public static boolean equalTables(Table table, ERDEntity erdEntity) {
        if (table == null || erdEntity == null) {
            return (table == null && erdEntity == null);
        }
        DBPDataSource dataSource = erdEntity.getObject().getDataSource();
        String tableName = DBUtils.getUnQuotedIdentifier(dataSource, table.getName());
        if (table.getAlias() != null && !CommonUtils.isEmpty(erdEntity.getAlias())) {
            // Both have aliases
            return
                CommonUtils.equalObjects(tableName, erdEntity.getName()) &&
                    CommonUtils.equalObjects(table.getAlias().getName(), erdEntity.getAlias());
        }
        DBSEntity entity = erdEntity.getObject();
        DBSCatalog catalog = DBUtils.getParentOfType(DBSCatalog.class, entity);
        DBSSchema schema = DBUtils.getParentOfType(DBSSchema.class, entity);
        // The database part of the Table name is unquoted before it is compared with the catalog
        // name.
        if (catalog != null && table.getDatabase() != null && !CommonUtils.isEmpty(table.getDatabase().getDatabaseName())) {
            if (!CommonUtils.equalObjects(
                catalog.getName(),
                DBUtils.getUnQuotedIdentifier(dataSource, table.getDatabase().getDatabaseName()))) {
                return false;
            }
        }
        if (schema != null && table.getSchemaName() != null) {
            if (!CommonUtils.equalObjects(schema.getName(), table.getSchemaName())) {
                return false;
            }
        }
        String a1 = table.getAlias() == null ? null : table.getAlias().getName();
        String a2 = erdEntity.getAlias();
        return (CommonUtils.equalObjects(tableName, entity.getName()) && a1 == null && a2 == null) ||
            CommonUtils.equalObjects(tableName, a2) ||
            CommonUtils.equalObjects(entity.getName(), a1);
    }

    /**
     * Both null gives true, one null false. When both carry aliases, only the alias names decide
     * and the table names are ignored. Otherwise database and schema names must compare equal,
     * then the names must match or one table's name must equal the other's alias: Table `o` from
     * `o.id` matches `orders o`.
     */
    public static boolean equalTables(Table t1, Table t2) {
        if (t1 == null || t2 == null) {
            return (t1 == t2);
        }
        if (t1.getAlias() != null && t2.getAlias() != null) {
            // Both have aliases
            return CommonUtils.equalObjects(t1.getAlias().getName(), t2.getAlias().getName());
        }
        if (!CommonUtils.equalObjects(
            t1.getDatabase() == null ? null : t1.getDatabase().getDatabaseName(),
            t2.getDatabase() == null ? null : t2.getDatabase().getDatabaseName())) {
            return false;
        }
        if (!CommonUtils.equalObjects(t1.getSchemaName(), t2.getSchemaName())) {
            return false;
        }
        String a1 = t1.getAlias() == null ? null : t1.getAlias().getName();
        String a2 = t2.getAlias() == null ? null : t2.getAlias().getName();
        return
            CommonUtils.equalObjects(t1.getName(), t2.getName()) ||
                CommonUtils.equalObjects(t1.getName(), a2) ||
                CommonUtils.equalObjects(t2.getName(), a1);
    }

    /**
     * Like getQueryJoins, creates and attaches an empty select list when none exists, so the
     * result is never null.
     */
    public static List<SelectItem> getOrCreateSelectItems(PlainSelect plainSelect) {
        List<SelectItem> selectItems = plainSelect.getSelectItems();
        if (selectItems == null) {
            selectItems = new ArrayList<>();
            plainSelect.setSelectItems(selectItems);
        }
        return selectItems;
    }

    /**
     * Associates entity with query
     */
    public static void handleEntityChange(ERDContainer diagram, VQBQueryInfo queryInfo, ERDEntity entity, boolean remove) {
        // Nothing to update when the query info has no plain SELECT.
        PlainSelect plainSelect = queryInfo.getPlainSelect();
        if (plainSelect == null) {
            return;
        }

        if (!remove) {
            boolean isMainTable = plainSelect.getFromItem() instanceof Table && equalTables((Table) plainSelect.getFromItem(), entity);
            if (isMainTable) {
                // SELECT ALL columns
                List<SelectItem> selectItems = getOrCreateSelectItems(plainSelect);
                // The * is added only to an empty select list, so columns already chosen stay.
                if (selectItems.isEmpty()) {
                    selectItems.add(new AllColumns());
                }
            }
            // An entity that is not the FROM table and has no references gets a bare JOIN with no
            // ON; its right item is null when the entity's FROM item is not a Table.
            if (!isMainTable && CommonUtils.isEmpty(entity.getReferences())) {
                List<Join> joins = getQueryJoins(plainSelect);
                Join simpleJoin = new Join();
                Table tableFromEntity = getTableFromEntity(entity);
                simpleJoin.setRightItem(tableFromEntity);
                int indexToInsertInJoinList = -1;
                // The ordering search runs only with two or more joins; with none or one, the new
                // join is appended. Otherwise it goes before the first join whose ON is an
                // EqualsTo with a column of the new table on the left, as in addJoinToList.
                if (joins.size() > 1) {
                    for (int i = 0; i <= joins.size() - 1; i++) {
                        Join listJoin = joins.get(i);
                        Expression onExpression = getJoinOnExpression(listJoin);
                        if (onExpression != null) {
                            Table leftTable = null;
                            if (onExpression instanceof EqualsTo) {
                                Expression leftExpression = (((EqualsTo) onExpression).getLeftExpression());
                                if (leftExpression instanceof Column) {
                                    leftTable = ((Column) leftExpression).getTable();
                                }
                            }
                            if (leftTable != null && equalTables(leftTable, tableFromEntity)) {
                                indexToInsertInJoinList = i;
                                break;
                            }
                        }
                    }
                }
                if (indexToInsertInJoinList != -1) {
                    joins.add(indexToInsertInJoinList, simpleJoin);
                } else {
                    joins.add(simpleJoin);
                }
            }
        } else {
            // Strip off table refs
            removeTableReferences(diagram, plainSelect, entity);
        }
    }

    /**
     * The visitor runs before the alias is replaced, so equalTables still recognises columns
     * written with the old qualifier: renaming `orders o` to `ord` finds `o.id` through alias `o`
     * and sets its table to changingTable itself, whose alias then changes.
     */
    public static void updateTableAlias(VQBQueryInfo queryInfo, Table changingTable, Alias alias) {
        queryInfo.getParsedQuery().getSelectBody().accept(new AliasUpdateVisitor(changingTable, alias));
        // Replace current alias with new one (just in case if it is not in parsed query)
        changingTable.setAlias(alias);
    }

    /**
     * ExpressionVisitorAdapter walks into nested expressions and calls this for each Column. A
     * column without a table, or with a different Table object that equalTables matches, gets
     * changedTable; one already holding that object is skipped.
     */
    public static void updateTableAlias(Expression expression, final Table changedTable, Alias alias) {
        expression.accept(new ExpressionVisitorAdapter() {
            @Override
            public void visit(Column column) {
                if (column.getTable() == null ||
                    (column.getTable() != changedTable && equalTables(column.getTable(), changedTable))) {
                    column.setTable(changedTable);
                }
            }
        });
    }

    public static void removeTableReferences(ERDContainer diagram, PlainSelect plainSelect, ERDEntity entity) {
        List<Join> joins = plainSelect.getJoins();
        if (joins != null) {
            // Joins of the removed table go; every other join keeps only the ON parts that do not
            // mention it. The ON list written back is immutable, empty or with one element, so
            // later code must replace it rather than add to it.
            for (Iterator<Join> iter = joins.iterator(); iter.hasNext(); ) {
                Join join = iter.next();
                if (isEntityJoin(join, entity)) {
                    iter.remove();
                } else {
                    Expression onExpression = removeTableReferences(getJoinOnExpression(join), entity);
                    join.setOnExpressions(onExpression == null ? Collections.emptyList() : Collections.singletonList(onExpression));
                }
            }
        }
        // The join loop has already removed the entity's own joins, so the first remaining join is
        // promoted. Example: for `FROM o JOIN c ON o.cid = c.id JOIN p ON p.id = c.pid`, removing
        // o empties c's ON, then FROM becomes c and only JOIN p is left.
        if (plainSelect.getFromItem() instanceof Table && equalTables((Table) plainSelect.getFromItem(), entity)) {
            // Main table removed - make first joined table as main
            if (!CommonUtils.isEmpty(joins)) {
                Join firstJoin = joins.remove(0);
                plainSelect.setFromItem(firstJoin.getRightItem());
                // Make corresponding entity primary
                for (ERDEntity e : diagram.getEntities()) {
                    // The entity is found by identity between its user data and the promoted
                    // join's right item.
                    if (e.getUserData() == firstJoin.getRightItem()) {
                        e.setPrimary(true);
                        e.firePropertyChange("NAME", null, e.getName());
                    }
                }
            } else {
                plainSelect.setFromItem(null);
            }
        }
        // Only expression items are filtered; items such as * stay. A select list emptied while
        // FROM remains gets * back.
        if (plainSelect.getSelectItems() != null) {
            for (Iterator<SelectItem> iter = plainSelect.getSelectItems().iterator(); iter.hasNext(); ) {
                SelectItem item = iter.next();
                if (item instanceof SelectExpressionItem) {
                    Expression res = removeTableReferences(((SelectExpressionItem) item).getExpression(), entity);
                    if (res == null) {
                        iter.remove();
                    } else {
                        ((SelectExpressionItem) item).setExpression(res);
                    }
                }
            }
            if (CommonUtils.isEmpty(plainSelect.getSelectItems()) && plainSelect.getFromItem() != null) {
                plainSelect.addSelectItems(new AllColumns());
            }
            // If FROM is empty + SELECT has a single *, then also reset SELECT list to avoid errors
            if (plainSelect.getFromItem() == null &&
                plainSelect.getSelectItems().size() == 1 &&
                plainSelect.getSelectItems().get(0) instanceof AllColumns) {
                plainSelect.setSelectItems(null);
            }
        }
        if (plainSelect.getWhere() != null) {
            // A null result, when every condition mentioned the table, clears the WHERE clause;
            // HAVING works the same.
            plainSelect.setWhere(removeTableReferences(plainSelect.getWhere(), entity));
        }
        if (plainSelect.getHaving() != null) {
            plainSelect.setHaving(removeTableReferences(plainSelect.getHaving(), entity));
        }
        if (plainSelect.getGroupBy() != null) {
            List<Expression> groupByRefs = plainSelect.getGroupBy().getGroupByExpressions();
            if (groupByRefs != null) {
                // The index advances only when an element is kept, since removing at i shifts the
                // next element into i.
                for (int i = 0; i < groupByRefs.size(); ) {
                    Expression expr = removeTableReferences(groupByRefs.get(i), entity);
                    if (expr == null) {
                        groupByRefs.remove(i);
                    } else {
                        groupByRefs.set(i, expr);
                        i++;
                    }
                }
            }
        }
        // ORDER BY keeps each element object and only swaps its expression, so ASC or DESC
        // settings survive.
        List<OrderByElement> orderByElements = plainSelect.getOrderByElements();
        if (orderByElements != null) {
            for (int i = 0; i < orderByElements.size(); ) {
                OrderByElement obe = orderByElements.get(i);
                Expression expr = removeTableReferences(obe.getExpression(), entity);
                if (expr == null) {
                    orderByElements.remove(i);
                } else {
                    obe.setExpression(expr);
                    i++;
                }
            }
        }
    }

    /**
     * Null input comes back as null, which lets a join without ON pass through. A comparison with
     * a column of the entity directly on either side is dropped whole: `o.id = c.oid` gives null
     * when removing o.
     */
    public static Expression removeTableReferences(Expression expr, ERDEntity entity) {
        if (expr instanceof ComparisonOperator) {
            ComparisonOperator cmp = (ComparisonOperator) expr;
            if ((cmp.getLeftExpression() instanceof Column &&
                equalTables(((Column) cmp.getLeftExpression()).getTable(), entity)) ||
                (cmp.getRightExpression() instanceof Column &&
                    equalTables(((Column) cmp.getRightExpression()).getTable(), entity)
                )
            ) {
                return null;
            }
        }
        // For a binary node a null side is dropped and the survivor is returned, so `a = 1 AND o.x
        // = 2` becomes `a = 1`. When both sides survive, the node keeps the filtered sides.
        if (expr instanceof BinaryExpression) {
            Expression leftFiltered = removeTableReferences(((BinaryExpression) expr).getLeftExpression(), entity);
            Expression rightFiltered = removeTableReferences(((BinaryExpression) expr).getRightExpression(), entity);
            if (leftFiltered == null && rightFiltered == null) {
                return null;
            } else if (leftFiltered == null) {
                return rightFiltered;
            } else if (rightFiltered == null) {
                return leftFiltered;
            }
            ((BinaryExpression) expr).setLeftExpression(leftFiltered);
            ((BinaryExpression) expr).setRightExpression(rightFiltered);
        }
        if (expr instanceof Column) {
            // With the always-alias preference off, an unqualified column is also removed when the
            // entity has an attribute of that name; with it on, only qualified columns are
            // matched. The preference is read for every Column node.
            boolean isAliasAlways = VQBUIActivator.getDefault().getPreferences().getBoolean(VQBConstants.PREF_ADD_ALIAS_ALWAYS);

            Column column = (Column) expr;
            boolean removeColumn = (equalTables(column.getTable(), entity));
            if (!removeColumn && !isAliasAlways && column.getTable() == null) {
                removeColumn = entityHasColumn(entity, column);
            }
            if (removeColumn) {
                return null;
            }
        }
        return expr;
    }

    /**
     * Checks whether or not there is an attribute in the {@code entity} which name is equal to
     * the name of the {@code column} from the SQL query.
     *
     * @param entity an entity where we seek an attribute
     * @param column column we seek an attribute of
     * @return {@code true} if there is an attribute with same name, {@code false} otherwise
     */
    private static boolean entityHasColumn(ERDEntity entity, Column column) {
        List<ERDEntityAttribute> attributes = entity.getAttributes();
        String columnName = column.getColumnName();
        if (columnName == null) {
            return false;
        }
        for (ERDEntityAttribute attr : attributes) {
            // The name match is exact and case-sensitive, so `ID` does not match attribute `id`.
            if (attr.getName().equals(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A join qualifies when its table matches rightEntity, or else leftEntity. A join with no ON
     * is returned at once; otherwise its ON must mention the other entity. Example: for `JOIN c ON
     * o.cid = c.id`, both (right c, left o) and (right o, left c) return it.
     */
    public static Join findEntityJoin(EntityDiagram diagram, PlainSelect plainSelect, ERDEntity rightEntity, ERDEntity leftEntity) {
        if (plainSelect.getJoins() == null) {
            return null;
        }
        for (Join join : plainSelect.getJoins()) {
            if (join.getRightItem() instanceof Table) {
                boolean matchesRightEntity = rightEntity != null && equalTables((Table) join.getRightItem(), rightEntity);
                if (!matchesRightEntity) {
                    if (leftEntity == null || !equalTables((Table) join.getRightItem(), leftEntity)) {
                        continue;
                    }
                }

                if (getJoinOnExpression(join) == null) {
                    return join;
                }
                if (matchesRightEntity) {
                    // Check that ON contains ref to left table
                    if (containsTableReferences(getJoinOnExpression(join), leftEntity)) {
                        return join;
                    }
                } else {
                    // Check that ON contains ref to right table
                    if (containsTableReferences(getJoinOnExpression(join), rightEntity)) {
                        return join;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only direct column operands of comparisons and chains of binary expressions are searched; a
     * comparison's operands are not descended into, and parentheses or functions are not looked
     * into.
     */
    public static boolean containsTableReferences(Expression expr, ERDEntity entity) {
        if (expr instanceof ComparisonOperator) {
            ComparisonOperator cmp = (ComparisonOperator) expr;
            if ((cmp.getLeftExpression() instanceof Column &&
                equalTables(((Column) cmp.getLeftExpression()).getTable(), entity)) ||
                (cmp.getRightExpression() instanceof Column &&
                    equalTables(((Column) cmp.getRightExpression()).getTable(), entity)
                )
            ) {
                return true;
            }
        } else if (expr instanceof BinaryExpression) {
            return
                containsTableReferences(((BinaryExpression) expr).getLeftExpression(), entity) ||
                    containsTableReferences(((BinaryExpression) expr).getRightExpression(), entity);
        }
        return false;
    }

    /**
     * The association is found by identity with the Join object, looking at each entity's outgoing
     * associations and then its references; the first match wins and null means none.
     */
    public static ERDJoin findERDJoin(EntityDiagram diagram, Join join) {
        for (ERDEntity entity : diagram.getEntities()) {
            for (ERDAssociation association : CommonUtils.safeList(entity.getAssociations())) {
                if (association.getUserData() == join && association instanceof ERDJoin) {
                    return (ERDJoin) association;
                }
            }
            for (ERDAssociation reference : CommonUtils.safeList(entity.getReferences())) {
                if (reference.getUserData() == join && reference instanceof ERDJoin) {
                    return (ERDJoin) reference;
                }
            }
        }
        return null;
    }

    public static List<String> getAttributeNames(EntityDiagram diagram, boolean addStars) {
        List<String> attrNames = new ArrayList<>();
        for (ERDEntity entity : diagram.getEntities()) {
            // Entities are qualified by alias when set, else by quoted name. Example: entity
            // orders aliased o with attributes id and total gives `o.*` when addStars is set, then
            // `o.` followed by each quoted attribute name.
            String entityAlias = !CommonUtils.isEmpty(entity.getAlias()) ? entity.getAlias() : DBUtils.getQuotedIdentifier(entity.getObject());
            if (addStars) {
                attrNames.add(entityAlias + ".*");
            }
            for (ERDEntityAttribute attr : entity.getAttributes()) {
                attrNames.add(entityAlias + "." + DBUtils.getQuotedIdentifier(attr.getObject()));
            }
        }
        return attrNames;
    }


    /**
     * The PlainSelect has no FROM and no select items until the other helpers fill them in.
     */
    public static Statement createEmptySelectStatement() {
        Select statement = new Select();
        statement.setSelectBody(new PlainSelect());
        return statement;
    }

    /**
     * The compound is found by identity. If it is the whole WHERE, WHERE is replaced; otherwise
     * the walk stops at the binary node holding it as a direct child and swaps that side. WHERE
     * must be non-null in that case, and an unfound compound leaves the query unchanged.
     */
    public static void replaceCompoundWithSingle(PlainSelect plainSelect, final BinaryExpression compound, final Expression replaceWith) {
        if (plainSelect.getWhere() == compound) {
            plainSelect.setWhere(replaceWith);
        } else {
            plainSelect.getWhere().accept(new ExpressionVisitorAdapter() {
                @Override
                public void visitBinaryExpression(BinaryExpression value) {
                    if (value.getRightExpression() == compound) {
                        value.setRightExpression(replaceWith);
                    } else if (value.getLeftExpression() == compound) {
                        value.setLeftExpression(replaceWith);
                    } else {
                        super.visitBinaryExpression(value);
                    }
                }
            });
        }
    }

    /**
     * The Table carries the entity's alias when it has one, and a schema name only when the
     * entity's parent is a schema, not a catalog.
     */
    public static Expression makeColumnExpression(ERDEntity entity, ERDEntityAttribute attribute) {
        Column column = new Column(DBUtils.getQuotedIdentifier(attribute));
        Table table = new Table(DBUtils.getQuotedIdentifier(entity));
        if (!CommonUtils.isEmpty(entity.getAlias())) {
            table.setAlias(new Alias(entity.getAlias()));
        }
        if (entity.getObject().getParentObject() instanceof DBSSchema) {
            table.setSchemaName(DBUtils.getQuotedIdentifier(entity.getObject().getParentObject()));
        }
        column.setTable(table);
        return column;
    }

    public static String generateEntityAlias(ERDDiagram diagram, List<ERDEntity> otherEntities, DBSEntity entity) {
        // SQLUtils picks the alias, using aliasExist as its clash test.
        return SQLUtils.generateEntityAlias(entity, name -> aliasExist(diagram, otherEntities, name));
    }

    /**
     * An alias clashes with any entity's alias or name, in the diagram or in otherEntities; the
     * comparison is case-sensitive and alias must be non-null.
     */
    public static boolean aliasExist(ERDDiagram diagram, List<ERDEntity> otherEntities, String alias) {
        for (ERDEntity entity : diagram.getEntities()) {
            if (alias.equals(entity.getAlias()) || alias.equals(entity.getName())) {
                return true;
            }
        }
        for (ERDEntity otherEntity : otherEntities) {
            if (alias.equals(otherEntity.getAlias()) || alias.equals(otherEntity.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the item's expression from GROUP BY. An unqualified column is matched by column
     * name against the grouping columns. Anything else is matched by its SQL text, and a function
     * with arguments is matched by its first argument, so `COUNT(o.id)` removes `o.id`.
     */
    public static void removeExpressionFromGrouping(PlainSelect pSelect, SelectExpressionItem selectExpressionItem, GroupByElement groupBy) {
        Expression expression = selectExpressionItem.getExpression();
        List<Expression> groupByExpressions = groupBy.getGroupByExpressions();
        List<SelectItem> selectItems = pSelect.getSelectItems();
        List<Expression> newGroupingList = new ArrayList<Expression>();

        // Stays true unless the unqualified-column path below runs; only then is the text match
        // skipped.
        boolean tableWithAlias = true;
        if (expression instanceof Column && ((Column) expression).getTable() == null) {
            Column column = (Column) expression;
            tableWithAlias = false;
            // Columns are compared by name alone, so removing unqualified `total` also drops
            // `o.total` from GROUP BY.
            newGroupingList = groupByExpressions.stream()
                    .filter(expr -> !(expr instanceof Column && column.getColumnName().equals(((Column) expr).getColumnName())))
                    .collect(Collectors.toList());

        }
        if (expression instanceof Function && ((Function) expression).getParameters() != null) {
            Function function = (Function) expression;
            List<Expression> expressions = function.getParameters().getExpressions();
            expression = expressions.get(0);
        }
        Expression finalExpression = expression;
        // The match is on SQL text, so `id` does not remove `o.id`.
        if (tableWithAlias) {
            newGroupingList = groupByExpressions.stream()
                    .filter(expr -> !finalExpression.toString().equals(expr.toString()))
                    .collect(Collectors.toList());
        }
        // If grouping columns remain, the item becomes an aggregate and the shortened list is set.
        // Otherwise GROUP BY is dropped and every aggregate in the select list is unwrapped.
        // Example: with `GROUP BY o.id` and item `o.id` the list empties, so GROUP BY goes.
        if (!CommonUtils.isEmpty(newGroupingList)) {
            addDefaultAggregateFunction(selectExpressionItem);
            groupBy.setGroupByExpressions(newGroupingList);
        } else {
            pSelect.setGroupByElement(null);
            List<SelectItem> newSelectItems = replaceAllFunctionsInPlainSelect(selectItems);
            pSelect.setSelectItems(newSelectItems);
        }
    }

    /**
     * Wraps the item's current expression as the single argument of COUNT, in place, so the item
     * keeps any alias.
     */
    public static void addDefaultAggregateFunction(SelectExpressionItem selectExpressionItem) {
        Expression expression = selectExpressionItem.getExpression();
        Function function = new Function();
        function.setName("COUNT");
        ExpressionList exprList = new ExpressionList();
        exprList.setExpressions(Collections.singletonList(expression));
        function.setParameters(exprList);
        selectExpressionItem.setExpression(function);
    }

    /**
     * Each function is replaced by its first argument, `COUNT(*)` is dropped and a function with
     * no arguments stays. Items that are not expressions are not carried over, so `name,
     * COUNT(id), COUNT(*)` becomes `name, id`.
     */
    private static List<SelectItem> replaceAllFunctionsInPlainSelect(List<SelectItem> selectItems) {
        List<SelectItem> newSelectItemsList = new ArrayList<>();
        for (SelectItem sItem : selectItems) {
            if (sItem instanceof SelectExpressionItem) {
                Expression selectExpression = ((SelectExpressionItem) sItem).getExpression();
                if (selectExpression instanceof Function) {
                    Function selectFunction = (Function) selectExpression;
                    if (isAllColumns(selectFunction)) {
                        continue;
                    }
                    if (selectFunction.getParameters() == null) {
                        newSelectItemsList.add(sItem);
                        continue;
                    }
                    Expression functionExpression = selectFunction.getParameters().getExpressions().get(0);
                    // The new item takes no alias from the old one, so `COUNT(id) AS n` becomes
                    // plain `id`.
                    SelectExpressionItem newSelectExpressionItem = new SelectExpressionItem(functionExpression);
                    newSelectItemsList.add(newSelectExpressionItem);
                } else {
                    newSelectItemsList.add(sItem);
                }
            }
        }
        return newSelectItemsList;
    }

    /**
     * True for `COUNT(*)` whether it was built with the all-columns flag or parsed, which gives it
     * a lone `*` argument.
     */
    public static boolean isAllColumns(Function function) {
        ExpressionList parameters = function.getParameters();
        // && binds tighter than ||, so this reads: flag set, or a parameter list holding exactly
        // one AllColumns.
        return function.isAllColumns() || parameters != null && parameters.getExpressions().size() == 1
            && parameters.getExpressions().get(0) instanceof AllColumns;
    }
}
