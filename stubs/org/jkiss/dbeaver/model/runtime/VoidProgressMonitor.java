// Stand-in for the host: a monitor that is never canceled.
package org.jkiss.dbeaver.model.runtime;

public class VoidProgressMonitor implements DBRProgressMonitor {
}
