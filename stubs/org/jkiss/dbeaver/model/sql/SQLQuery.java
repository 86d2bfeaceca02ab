// Stand-in for the host: one SQL query of a script, parsed with JSqlParser on demand.
package org.jkiss.dbeaver.model.sql;

import java.util.Objects;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

import org.jkiss.dbeaver.model.DBPDataSource;

public class SQLQuery implements SQLScriptElement {

    private final DBPDataSource dataSource;
    private final String originalText;
    private String text;
    private int offset;
    private int length;
    private boolean parsed;
    private Statement statement;
    private Throwable parseError;

    public SQLQuery(DBPDataSource dataSource, String text) {
        this.dataSource = dataSource;
        this.originalText = text;
        this.text = text;
        this.length = text.length();
    }

    public DBPDataSource getDataSource() {
        return dataSource;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        this.parsed = false;
        this.statement = null;
        this.parseError = null;
    }

    public String getOriginalText() {
        return originalText;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public synchronized Statement getStatement() {
        if (!parsed) {
            parsed = true;
            String sql = text.strip();
            if (sql.endsWith(";")) {
                sql = sql.substring(0, sql.length() - 1);
            }
            try {
                statement = CCJSqlParserUtil.parse(sql);
            } catch (Exception e) {
                parseError = e;
            }
        }
        return statement;
    }

    public synchronized Throwable getParseError() {
        getStatement();
        return parseError;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SQLQuery && Objects.equals(text, ((SQLQuery) obj).text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }
}
