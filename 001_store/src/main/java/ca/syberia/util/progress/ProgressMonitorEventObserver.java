package ca.syberia.util.progress;

/**
 * Told about the progress of a ProgressMonitor; called on the thread reporting the progress.
 */
public interface ProgressMonitorEventObserver
{
	/**
	 * Progress or activity (see ProgressMonitor.touch) was reported.
	 */
	void progressMade();

	/**
	 * The monitored task is done.
	 */
	void complete();
}
