// Stand-in for the host: identifier quoting, identifier case and delimiter rules of a database.
package org.jkiss.dbeaver.model.sql;

public interface SQLDialect {

    String getScriptDelimiter();

    boolean isKeyword(String word);

    String getQuotedIdentifier(String name);

    String getUnquotedIdentifier(String name);
}
