package ca.syberia.store;

import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.handler.NpPacketHandler;

import java.io.IOException;

/**
 * Runs one retrieval by sequence and time on its own thread, and finishes the handler if retrieval
 * did not, also when it fails; an I/O error is recorded on the handler's monitor.
 */
class StoreGetThread
  extends Thread
{
  GetStore m_store;
  NpPacketHandler m_handler;
  SequenceRange m_seq;
  TimeRange m_time;

  public StoreGetThread(GetStore store,
                        NpPacketHandler handler,
                        SequenceRange seq,
                        TimeRange time)
  {
    super("GetttingData");
    m_handler = handler;
    m_seq = seq;
    m_time = time;
    m_store = store;
  }

  public void run() {
    try {
      m_store.getUsingSequenceAndTime(m_handler, m_seq, m_time);
    }
    catch (IOException e) {
      e.printStackTrace();
      if (m_handler.getMonitor() != null) {
        m_handler.getMonitor().setException(e);
      }
    }
    finally {
      if (!m_handler.isDone()) {
        m_handler.finish();
      }
    }
  }
}
