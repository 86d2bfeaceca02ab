// Stand-in for the host: a feature marker that counts its uses.
package org.jkiss.dbeaver.model.runtime.features;

import java.util.concurrent.atomic.AtomicInteger;

public class DBRFeature {

    private final String id;
    private final AtomicInteger useCount = new AtomicInteger();

    public DBRFeature(String id) {
        this.id = id;
    }

    public void use() {
        useCount.incrementAndGet();
    }

    @Override
    public String toString() {
        return id + " (" + useCount.get() + ")";
    }
}
