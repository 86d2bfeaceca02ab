// Stand-in for the host: the platform's error reporting.
package org.jkiss.dbeaver.runtime;

public interface DBPPlatformUI {

    void showError(String title, String message);

    void showError(String title, String message, Throwable error);
}
