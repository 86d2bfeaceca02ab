// Stand-in for the host: a dialect read from java.sql.DatabaseMetaData (or plain ANSI).
package org.jkiss.dbeaver.model.impl.sql;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.jkiss.dbeaver.model.sql.SQLDialect;

public class BasicSQLDialect implements SQLDialect {

    private static final String SQL_KEYWORDS =
        "ALL,ALTER,AND,ANY,ARRAY,AS,ASC,BETWEEN,BOTH,BY,CASE,CAST,CHECK,CONSTRAINT,CREATE,CROSS,CURRENT_DATE,"
        + "CURRENT_TIME,CURRENT_TIMESTAMP,CURRENT_USER,DAY,DEFAULT,DELETE,DESC,DISTINCT,DROP,ELSE,END,EXCEPT,"
        + "EXISTS,FALSE,FETCH,FOR,FOREIGN,FROM,FULL,GROUP,HAVING,HOUR,IF,IN,INNER,INSERT,INTERSECT,INTERVAL,"
        + "INTO,IS,JOIN,KEY,LEADING,LEFT,LIKE,LIMIT,MINUTE,MONTH,NATURAL,NOT,NULL,OFFSET,ON,OR,ORDER,OUTER,"
        + "PRIMARY,REFERENCES,RIGHT,ROW,ROWS,SECOND,SELECT,SET,SOME,TABLE,THEN,TO,TOP,TRAILING,TRUE,UNION,"
        + "UNIQUE,UNKNOWN,UPDATE,USER,USING,VALUE,VALUES,WHEN,WHERE,WINDOW,WITH,YEAR";

    public static final BasicSQLDialect ANSI = new BasicSQLDialect("\"", true, false, "");

    private final String quote;
    private final boolean upperCase;
    private final boolean lowerCase;
    private final Set<String> keywords = new HashSet<>();

    private BasicSQLDialect(String quote, boolean upperCase, boolean lowerCase, String extraKeywords) {
        this.quote = quote == null || quote.isBlank() ? "\"" : quote.trim();
        this.upperCase = upperCase;
        this.lowerCase = lowerCase;
        for (String word : (SQL_KEYWORDS + "," + extraKeywords).split(",")) {
            if (!word.isBlank()) {
                keywords.add(word.trim().toUpperCase(Locale.ENGLISH));
            }
        }
    }

    /**
     * DBeaver reads these metadata values in its JDBC dialect class; its BasicSQLDialect has no
     * factory taking DatabaseMetaData.
     */
    public static BasicSQLDialect fromMetaData(DatabaseMetaData metaData) throws SQLException {
        return new BasicSQLDialect(
            metaData.getIdentifierQuoteString(),
            metaData.storesUpperCaseIdentifiers(),
            metaData.storesLowerCaseIdentifiers(),
            metaData.getSQLKeywords());
    }

    @Override
    public String getScriptDelimiter() {
        return ";";
    }

    @Override
    public boolean isKeyword(String word) {
        return keywords.contains(word.toUpperCase(Locale.ENGLISH));
    }

    @Override
    public String getQuotedIdentifier(String name) {
        if (name.matches("[A-Za-z_][A-Za-z0-9_$]*") && name.equals(toStoredCase(name)) && !isKeyword(name)) {
            return name;
        }
        return quote + name.replace(quote, quote + quote) + quote;
    }

    @Override
    public String getUnquotedIdentifier(String name) {
        if (name == null) {
            return null;
        }
        for (String q : new String[] {quote, "\""}) {
            if (name.length() >= 2 * q.length() && name.startsWith(q) && name.endsWith(q)) {
                return name.substring(q.length(), name.length() - q.length()).replace(q + q, q);
            }
        }
        return toStoredCase(name);
    }

    private String toStoredCase(String name) {
        return upperCase ? name.toUpperCase(Locale.ENGLISH) : lowerCase ? name.toLowerCase(Locale.ENGLISH) : name;
    }
}
