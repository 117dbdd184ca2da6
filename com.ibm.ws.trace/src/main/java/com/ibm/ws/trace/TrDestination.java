package com.ibm.ws.trace;

import com.ibm.wsspi.trace.TrEnvironment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

//A trace file, <logDir>/<process>.<name>.trc, started afresh by the process with a trace.file record.
public class TrDestination
{
  /**
   * The manager's logger, environment and file-record descriptor are read afresh on each use, not
   * at construction.
   */
  private final TrManagerImpl mgr;
  private final File file;
  private OutputStream out;

  public TrDestination(String name, TrManagerImpl mgr)
  {
    this.mgr = mgr;
    TrEnvironment env = mgr.getEnv();
    file = new File(env.getLogDirectory(), env.getProcessName() + "." + name + ".trc");
  }

  public File getFile()
  {
    return file;
  }

  //Queues the records for the logger; drops them when output is off.
  public void write(Buffer buf)
  {
    TrLoggerImpl logger = mgr.getLogger();
    if (logger == null) {
      buf.release();
    }
    else {
      logger.enqueue(this, buf);
    }
  }

  //On the logger's thread only.
  void output(Buffer buf) throws IOException
  {
    // The file is opened on the first record only, so a destination never written to leaves no
    // file. An existing file is truncated.
    if (out == null) {
      OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
      Buffer head = mgr.obtainBuffer();
      try {
        head.beginRecord(mgr.getFileRecordDescriptor(), System.currentTimeMillis());
        head.addString(file.getPath());
        head.endRecord();
        head.writeTo(os);
      }
      finally {
        head.release();
      }
      // Set only after the header is written, so if the header fails, out stays null and the next
      // record tries again.
      out = os;
      if (mgr.getEnv().isDebugEnabled()) {
        mgr.getEnv().debug("trace file " + file);
      }
    }
    buf.writeTo(out);
    // Flushed after every record, so the file always holds everything written so far.
    out.flush();
  }
}
