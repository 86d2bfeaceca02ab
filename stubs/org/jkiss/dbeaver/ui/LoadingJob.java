// Stand-in for the host: runs a load service in a job and hands its result to a visualizer on the UI thread.
package org.jkiss.dbeaver.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.load.DatabaseLoadService;

public class LoadingJob<T> extends AbstractJob {

    private static final Log log = Log.getLog(LoadingJob.class);

    private static final ISchedulingRule MUTEX = new ISchedulingRule() {
        @Override
        public boolean contains(ISchedulingRule rule) {
            return rule == this;
        }

        @Override
        public boolean isConflicting(ISchedulingRule rule) {
            return rule == this;
        }
    };

    private final DatabaseLoadService<T> loadService;
    private final ILoadVisualizer<T> visualizer;

    private LoadingJob(DatabaseLoadService<T> loadService, ILoadVisualizer<T> visualizer) {
        super(loadService.getServiceName());
        this.loadService = loadService;
        this.visualizer = visualizer;
        setRule(MUTEX);
    }

    public static <T> LoadingJob<T> createService(DatabaseLoadService<T> loadService, ILoadVisualizer<T> visualizer) {
        return new LoadingJob<>(loadService, visualizer);
    }

    @Override
    protected IStatus run(DBRProgressMonitor monitor) {
        T result = null;
        try {
            result = loadService.evaluate(monitor);
        } catch (Throwable e) {
            log.error("Error in " + loadService.getServiceName(), e);
        }
        T loaded = result;
        UIUtils.asyncExec(() -> visualizer.completeLoading(loaded));
        return Status.OK_STATUS;
    }
}
