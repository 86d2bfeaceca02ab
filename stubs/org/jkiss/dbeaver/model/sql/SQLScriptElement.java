// Stand-in for the host: a piece of an SQL script.
package org.jkiss.dbeaver.model.sql;

public interface SQLScriptElement {
}
