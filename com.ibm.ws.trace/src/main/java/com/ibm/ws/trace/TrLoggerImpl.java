package com.ibm.ws.trace;

import java.util.ArrayDeque;

//Writes the queued records to their destinations, in the order they were queued, on its own thread.
public class TrLoggerImpl
    extends Thread
{
  private static class Entry
  {
    final TrDestination dest;
    final Buffer buf;

    Entry(TrDestination dest, Buffer buf)
    {
      this.dest = dest;
      this.buf = buf;
    }
  }

  private final ArrayDeque<Entry> queue = new ArrayDeque<Entry>();
  /**
   * True while an entry taken off the queue is being written. flush waits on this as well as on
   * the queue.
   */
  private boolean busy;

  public TrLoggerImpl(TrManagerImpl mgr)
  {
    super("TrLogger");
    setDaemon(true);
    //what is queued reaches the files before the process ends
    Runtime.getRuntime().addShutdownHook(new Thread(this::flush, "TrLogger-flush"));
  }

  public synchronized void enqueue(TrDestination dest, Buffer buf)
  {
    queue.add(new Entry(dest, buf));
    notifyAll();
  }

  //Waits until everything queued so far is written.
  public synchronized void flush()
  {
    // Once the thread has ended, nothing empties the queue, so flush stops waiting.
    while (isAlive() && (busy || !queue.isEmpty())) {
      try {
        wait();
      }
      catch (InterruptedException x) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  public void run()
  {
    while (true) {
      Entry e;
      synchronized (this) {
        // Cleared and announced before waiting, so flush returns right after the last entry is
        // written.
        busy = false;
        notifyAll();
        while (queue.isEmpty()) {
          try {
            wait();
          }
          catch (InterruptedException x) {
            // Interruption ends the thread, and entries still queued are never written.
            return;
          }
        }
        e = queue.poll();
        busy = true;
      }

      try {
        e.dest.output(e.buf);
      }
      catch (Exception x) {
        Main.reportException(x);
      }
      finally {
        // Released whether or not the write succeeded. A failed write loses only that entry, and
        // the thread goes on.
        e.buf.release();
      }
    }
  }
}
