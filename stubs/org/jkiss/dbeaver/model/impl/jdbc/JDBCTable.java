// Stand-in for the host: a table (or view) with its columns and foreign keys.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class JDBCTable implements DBSEntity {

    private record KeyRow(String fkName, int seq, String pkCatalog, String pkSchema, String pkTable, String pkColumn, String fkColumn) {
    }

    private final JDBCSchema schema;
    private final String name;
    private List<JDBCTableColumn> attributes;
    private List<JDBCForeignKey> foreignKeys;

    JDBCTable(JDBCSchema schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public JDBCDataSource getDataSource() {
        return schema.getDataSource();
    }

    @Override
    public DBSObject getParentObject() {
        return schema;
    }

    public List<JDBCTableColumn> getAttributes() {
        synchronized (getDataSource().getConnection()) {
            if (attributes == null) {
                attributes = getDataSource().read(
                    md -> md.getColumns(schema.getCatalog().getName(), schema.getName(), name, null),
                    rs -> schema.getName().equals(rs.getString("TABLE_SCHEM")) && name.equals(rs.getString("TABLE_NAME"))
                        ? new JDBCTableColumn(this, rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME")) : null);
            }
            return attributes;
        }
    }

    public JDBCTableColumn getAttribute(String attributeName) {
        return DBUtils.findObject(getAttributes(), attributeName);
    }

    public List<JDBCForeignKey> getForeignKeys() {
        synchronized (getDataSource().getConnection()) {
            if (foreignKeys == null) {
                List<KeyRow> rows = getDataSource().read(
                    md -> md.getImportedKeys(schema.getCatalog().getName(), schema.getName(), name),
                    rs -> new KeyRow(rs.getString("FK_NAME"), rs.getInt("KEY_SEQ"), rs.getString("PKTABLE_CAT"),
                        rs.getString("PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME"), rs.getString("FKCOLUMN_NAME")));
                Map<String, List<KeyRow>> keys = new LinkedHashMap<>();
                for (KeyRow row : rows) {
                    String key = row.fkName() != null ? row.fkName() : row.pkSchema() + "." + row.pkTable();
                    keys.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
                }
                foreignKeys = new ArrayList<>();
                for (Map.Entry<String, List<KeyRow>> entry : keys.entrySet()) {
                    List<KeyRow> keyRows = entry.getValue();
                    keyRows.sort((r1, r2) -> Integer.compare(r1.seq(), r2.seq()));
                    KeyRow first = keyRows.get(0);
                    JDBCTable refTable = findTable(first.pkCatalog(), first.pkSchema(), first.pkTable());
                    if (refTable == null) {
                        continue;
                    }
                    JDBCForeignKey fk = new JDBCForeignKey(this, entry.getKey(), refTable);
                    for (KeyRow row : keyRows) {
                        fk.addColumn(new JDBCForeignKeyColumn(getAttribute(row.fkColumn()), refTable.getAttribute(row.pkColumn())));
                    }
                    foreignKeys.add(fk);
                }
            }
            return foreignKeys;
        }
    }

    private JDBCTable findTable(String catalogName, String schemaName, String tableName) {
        JDBCCatalog catalog = catalogName == null ? schema.getCatalog() : DBUtils.findObject(getDataSource().getCatalogs(), catalogName);
        JDBCSchema refSchema = catalog == null ? null : schemaName == null ? schema : DBUtils.findObject(catalog.getSchemas(), schemaName);
        return refSchema == null ? null : DBUtils.findObject(refSchema.getTables(), tableName);
    }
}
