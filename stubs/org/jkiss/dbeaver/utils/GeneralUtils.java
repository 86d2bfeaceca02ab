// Stand-in for the host: general helpers (root cause, error status, file encoding).
package org.jkiss.dbeaver.utils;

import java.nio.charset.Charset;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class GeneralUtils {

    public static Throwable getRootCause(Throwable error) {
        Throwable root = error;
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }

    public static IStatus makeErrorStatus(String message) {
        return new Status(IStatus.ERROR, "org.jkiss.dbeaver", message);
    }

    public static String getDefaultFileEncoding() {
        return Charset.defaultCharset().name();
    }
}
