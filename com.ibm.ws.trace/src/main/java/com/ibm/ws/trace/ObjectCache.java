package com.ibm.ws.trace;

import com.ibm.wsspi.trace.TrEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//Keeps the record definitions next to the trace files: each document read becomes
//<logDir>/<process>.records<n>.xml, so the files can be read with the same definitions.
public class ObjectCache
{
  private final TrManagerImpl mgr;
  private int count;

  public ObjectCache(TrManagerImpl mgr)
  {
    this.mgr = mgr;
  }

  //Reads the built-in definitions, if any.
  public void init(InputStream is)
  {
    if (is != null) {
      // The built-in definitions are parsed under the source name "<builtin>"; a null stream reads
      // nothing.
      mgr.parseXml(is, "<builtin>");
    }
  }

  //Returns the object's number; a persisted TraceXml is written to the log directory.
  public synchronized int storeObject(Object obj, boolean persist) throws IOException
  {
    // Every stored object takes a number from 0, persisted or not. If only the second one is
    // persisted, it becomes <process>.records1.xml.
    int index = count++;

    if (persist && obj instanceof TraceXml) {
      TrEnvironment env = mgr.getEnv();
      // Persisting a TraceXml requires the manager's environment to be set.
      File file = new File(env.getLogDirectory(), env.getProcessName() + ".records" + index + ".xml");
      try (OutputStream out = new FileOutputStream(file)) {
        out.write(((TraceXml) obj).getBytes());
      }
    }
    return index;
  }
}
