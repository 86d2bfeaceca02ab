// Stand-in for the host: a logger writing to System.err (debug only with -Dvqb.debug).
package org.jkiss.dbeaver;

public class Log {

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }

    public void debug(Object message) {
        if (System.getProperty("vqb.debug") != null) {
            System.err.println("[DEBUG] " + name + ": " + message);
        }
    }

    public void error(Object message) {
        System.err.println("[ERROR] " + name + ": " + message);
    }

    public void error(Object message, Throwable error) {
        error(message);
        if (error != null) {
            error.printStackTrace();
        }
    }
}
