// Stand-in for the host: anything with a name.
package org.jkiss.dbeaver.model;

public interface DBPNamedObject {

    String getName();
}
