// Stand-in for the host: a small SQL formatter (keywords upper-cased, one clause or condition per line).
package org.jkiss.dbeaver.model.sql.format;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jkiss.dbeaver.model.DBPDataSource;

public class SQLFormatUtils {

    private static final Pattern TOKEN = Pattern.compile(
        "\\s+|--[^\\n]*|/\\*.*?\\*/|'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|`[^`]*`|:?[A-Za-z0-9_$#]+|<=|>=|<>|!=|\\|\\||::|.",
        Pattern.DOTALL);
    private static final Set<String> KEYWORDS = Set.of(
        "SELECT", "DISTINCT", "FROM", "WHERE", "GROUP", "BY", "HAVING", "ORDER", "ASC", "DESC", "AS", "ON", "USING",
        "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "NATURAL", "AND", "OR", "NOT", "IN", "IS", "NULL",
        "LIKE", "BETWEEN", "EXISTS", "CASE", "WHEN", "THEN", "ELSE", "END", "UNION", "ALL", "LIMIT", "OFFSET", "WITH");
    private static final Set<String> CLAUSES = Set.of("FROM", "WHERE", "GROUP", "HAVING", "ORDER", "UNION");
    private static final Set<String> JOIN_KINDS = Set.of("INNER", "LEFT", "RIGHT", "FULL", "CROSS", "NATURAL");

    /**
     * The data source argument is ignored, so every database gets the same fixed layout, while the
     * host formatter takes its dialect and formatter settings from the data source.
     */
    public static String formatSQL(DBPDataSource dataSource, String sql) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(sql);
        while (matcher.find()) {
            String token = matcher.group();
            if (!token.isBlank()) {
                tokens.add(token);
            }
        }
        StringBuilder result = new StringBuilder();
        int depth = 0;
        boolean inBetween = false;
        String prev = null;
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            String next = i + 1 < tokens.size() ? tokens.get(i + 1) : "";
            String upper = token.toUpperCase(Locale.ENGLISH);
            if (KEYWORDS.contains(upper) && !(JOIN_KINDS.contains(upper) && next.equals("("))) {
                token = upper;
            }
            boolean newLine = prev != null && prev.startsWith("--");
            String indent = "    ".repeat(depth);
            if (CLAUSES.contains(token) || JOIN_KINDS.contains(token)
                || (token.equals("JOIN") && !JOIN_KINDS.contains(prev) && !"OUTER".equals(prev))) {
                newLine = true;
            } else if ((token.equals("AND") && !inBetween) || token.equals("OR")) {
                newLine = true;
                indent += "    ";
            }
            if (token.equals("BETWEEN")) {
                inBetween = true;
            } else if (token.equals("AND")) {
                inBetween = false;
            }
            if (newLine && result.length() > 0) {
                result.append('\n').append(indent);
            } else if (prev != null && !prev.equals("(") && !prev.equals(".") && !token.equals(")") && !token.equals(",")
                && !token.equals(".") && !(token.equals("(") && !KEYWORDS.contains(prev) && Character.isLetterOrDigit(prev.charAt(prev.length() - 1)))) {
                result.append(' ');
            }
            result.append(token);
            depth += token.equals("(") ? 1 : token.equals(")") && depth > 0 ? -1 : 0;
            prev = token;
        }
        return result.toString();
    }
}
