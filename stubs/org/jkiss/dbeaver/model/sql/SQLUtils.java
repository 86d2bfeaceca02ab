// Stand-in for the host: SQL helpers (dialect lookup, table aliases, delimiters).
package org.jkiss.dbeaver.model.sql;

import java.util.Locale;
import java.util.function.Predicate;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.impl.sql.BasicSQLDialect;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public class SQLUtils {

    public static SQLDialect getDialectFromDataSource(DBPDataSource dataSource) {
        return dataSource instanceof JDBCDataSource ? ((JDBCDataSource) dataSource).getSQLDialect() : BasicSQLDialect.ANSI;
    }

    public static String generateEntityAlias(DBSEntity entity, Predicate<String> exists) {
        StringBuilder initials = new StringBuilder();
        for (String word : entity.getName().split("[^A-Za-z0-9]+|(?<=[a-z0-9])(?=[A-Z])")) {
            if (!word.isEmpty()) {
                initials.append(word.charAt(0));
            }
        }
        String base = initials.length() == 0 || !Character.isLetter(initials.charAt(0)) ? "t" + initials : initials.toString();
        base = base.toLowerCase(Locale.ENGLISH);
        SQLDialect dialect = getDialectFromDataSource(entity.getDataSource());
        String alias = base;
        for (int i = 1; exists.test(alias) || dialect.isKeyword(alias); i++) {
            alias = base + i;
        }
        return alias;
    }

    public static boolean needQueryDelimiter(SQLDialect dialect, String text) {
        return !text.trim().endsWith(dialect.getScriptDelimiter());
    }

    public static String getScriptLineDelimiter(SQLDialect dialect) {
        return dialect.getScriptDelimiter();
    }
}
