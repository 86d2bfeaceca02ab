// Stand-in for the host: resolves [catalog,] [schema,] table names through the database metadata.
package org.jkiss.dbeaver.model.sql;

import java.util.List;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCSchema;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.parser.SQLIdentifierDetector;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

public class SQLSearchUtils {

    public static DBSObject findObjectByFQN(DBRProgressMonitor monitor, DBSObjectContainer container, DBCExecutionContext context,
                                            List<String> names, boolean isPlaceholder, SQLIdentifierDetector detector) {
        if (names.isEmpty()) {
            return null;
        }
        DBSObject object = find(monitor, container, names, detector);
        if (object == null && container instanceof JDBCDataSource dataSource
            && dataSource.getChild(monitor, detector.removeQuotes(names.get(0))) == null) {
            JDBCSchema defaultSchema = dataSource.getDefaultSchema();
            if (defaultSchema != null) {
                object = find(monitor, defaultSchema.getCatalog(), names, detector);
            }
        }
        return object;
    }

    private static DBSObject find(DBRProgressMonitor monitor, DBSObjectContainer container, List<String> names, SQLIdentifierDetector detector) {
        DBSObject child = container.getChild(monitor, detector.removeQuotes(names.get(0)));
        if (names.size() == 1 || child == null) {
            return child;
        }
        return child instanceof DBSObjectContainer ? find(monitor, (DBSObjectContainer) child, names.subList(1, names.size()), detector) : null;
    }
}
