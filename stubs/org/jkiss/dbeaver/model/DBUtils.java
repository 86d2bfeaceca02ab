// Stand-in for the host: helpers over database objects (names, quoting, parents, lookups).
package org.jkiss.dbeaver.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.erd.model.ERDObject;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCSchema;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

public class DBUtils {

    public static <T extends DBPNamedObject> T findObject(Collection<T> objects, String name) {
        if (objects == null || name == null) {
            return null;
        }
        for (T object : objects) {
            if (name.equals(object.getName())) {
                return object;
            }
        }
        for (T object : objects) {
            if (name.equalsIgnoreCase(object.getName())) {
                return object;
            }
        }
        return null;
    }

    public static <T> T getAdapter(Class<T> type, Object object) {
        // Only an object that is already an instance of the type is returned here; the host's
        // helper also asks an IAdaptable object for an adapter.
        return type.isInstance(object) ? type.cast(object) : null;
    }

    public static DBCExecutionContext getDefaultContext(DBPDataSource dataSource, boolean meta) {
        // The meta flag is ignored in this stub, and only a JDBCDataSource yields a context; any
        // other source gives null.
        return dataSource instanceof JDBCDataSource ? ((JDBCDataSource) dataSource).getDefaultContext() : null;
    }

    public static DBSObject[] getSelectedObjects(DBRProgressMonitor monitor, DBCExecutionContext context) {
        if (context == null || !(context.getDataSource() instanceof JDBCDataSource)) {
            return new DBSObject[0];
        }
        JDBCSchema schema = ((JDBCDataSource) context.getDataSource()).getDefaultSchema();
        return schema == null ? new DBSObject[0] : new DBSObject[] {schema.getCatalog(), schema};
    }

    public static String getObjectFullName(DBSObject object, DBPEvaluationContext context) {
        List<String> names = new ArrayList<>();
        for (DBSObject o = object; o != null && !(o instanceof DBSCatalog); o = o.getParentObject()) {
            names.add(0, context == DBPEvaluationContext.DML ? getQuotedIdentifier(o) : o.getName());
            if (o instanceof DBSSchema) {
                break;
            }
        }
        return String.join(".", names);
    }

    public static <T extends DBSObject> T getParentOfType(Class<T> type, DBSObject object) {
        for (DBSObject o = object == null ? null : object.getParentObject(); o != null; o = o.getParentObject()) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        return null;
    }

    public static String getQuotedIdentifier(DBPNamedObject object) {
        DBSObject dbObject = object instanceof ERDObject<?> erdObject ? erdObject.getObject() : object instanceof DBSObject o ? o : null;
        DBPDataSource dataSource = dbObject == null ? null : dbObject.getDataSource();
        return SQLUtils.getDialectFromDataSource(dataSource).getQuotedIdentifier(object.getName());
    }

    public static String getUnQuotedIdentifier(DBPDataSource dataSource, String name) {
        return SQLUtils.getDialectFromDataSource(dataSource).getUnquotedIdentifier(name);
    }

    public static String getUnQuotedIdentifier(String name, String quoteStart, String quoteEnd) {
        if (name != null && name.length() >= quoteStart.length() + quoteEnd.length() && name.startsWith(quoteStart) && name.endsWith(quoteEnd)) {
            return name.substring(quoteStart.length(), name.length() - quoteEnd.length());
        }
        return name;
    }
}
