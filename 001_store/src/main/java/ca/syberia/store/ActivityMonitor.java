package ca.syberia.store;

import ca.syberia.util.progress.ProgressMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// counts calls to activity() so callers can tell whether something ran

public class ActivityMonitor {

  /**
   * Starts at 1 because the constructor records an activity.
   */
  private int m_count;

  /**
   * Monitors touched on every activity, so that a long store operation keeps their watchers from
   * timing out. Copy on write, since activity() runs far more often than monitors come and go.
   */
  private final List<ProgressMonitor> m_monitors = new CopyOnWriteArrayList<ProgressMonitor>();

  ActivityMonitor() {
    activity();
  }

  protected void activity() {
    m_count++;
    for (ProgressMonitor monitor : m_monitors)
      monitor.touch();
  }

  /**
   * Records an activity from outside the store package, such as a packet handed to a handler.
   */
  public void progressMade() {
    activity();
  }

  /**
   * The monitor is touched by every activity until it is removed.
   */
  public void addProgressMonitorToObserver(ProgressMonitor a_monitor) {
    m_monitors.add(a_monitor);
  }

  public void removeProgressMonitorFromObserver(ProgressMonitor a_monitor) {
    m_monitors.remove(a_monitor);
  }

  /**
   * Pushed for the length of one call; each push must be followed by a pop of the same monitor.
   */
  public void pushProgressMonitorTouchedByActivity(ProgressMonitor a_monitor) {
    m_monitors.add(a_monitor);
  }

  /**
   * Removes one push of the monitor, so a monitor pushed by nested calls stays until its last pop.
   */
  public void popProgressMonitorTouchedByActivity(ProgressMonitor a_monitor) {
    m_monitors.remove(a_monitor);
  }

  public int getLastActivityCount() {
    return m_count;
  }

}
