// Stand-in for the host: receives a LoadingJob's result on the UI thread.
package org.jkiss.dbeaver.ui;

public interface ILoadVisualizer<T> {

    void completeLoading(T result);
}
