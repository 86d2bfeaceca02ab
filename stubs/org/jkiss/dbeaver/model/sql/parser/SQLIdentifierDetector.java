// Stand-in for the host: applies a dialect's identifier rules to names found in a query.
package org.jkiss.dbeaver.model.sql.parser;

import org.jkiss.dbeaver.model.sql.SQLDialect;

public class SQLIdentifierDetector {

    private final SQLDialect dialect;

    public SQLIdentifierDetector(SQLDialect dialect) {
        this.dialect = dialect;
    }

    public String removeQuotes(String name) {
        return dialect.getUnquotedIdentifier(name);
    }
}
