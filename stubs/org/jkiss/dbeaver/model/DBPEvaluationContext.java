// Stand-in for the host: where an object name is used.
package org.jkiss.dbeaver.model;

public enum DBPEvaluationContext {
    DML,
    UI
}
