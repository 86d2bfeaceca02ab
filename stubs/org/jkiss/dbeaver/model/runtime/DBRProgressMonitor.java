// Stand-in for the host: a progress monitor.
package org.jkiss.dbeaver.model.runtime;

public interface DBRProgressMonitor {
}
