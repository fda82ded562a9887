package ca.syberia.store;

// counts calls to activity() so callers can tell whether something ran

public class ActivityMonitor {

  /**
   * Starts at 1 because the constructor records an activity.
   */
  private int m_count;

  ActivityMonitor() {
    activity();
  }

  protected void activity() {
    m_count++;
  }

  public int getLastActivityCount() {
    return m_count;
  }

}
