// Stand-in for the host: runtime environment checks.
package org.jkiss.dbeaver.utils;

import java.util.Locale;

public class RuntimeUtils {

    public static boolean isMacOS() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
    }
}
