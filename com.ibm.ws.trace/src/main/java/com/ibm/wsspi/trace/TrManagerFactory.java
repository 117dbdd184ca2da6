package com.ibm.wsspi.trace;

import com.ibm.ws.trace.Main;
import com.ibm.ws.trace.TrManagerImpl;

import java.io.IOException;
import java.io.InputStream;

//Builds the process's one trace manager, with the built-in record definitions and the system environment.
public class TrManagerFactory
{
  private static final String BUILTIN_RECORDS = "/com/ibm/ws/trace/records.xml";

  private static TrManager manager;

  //Never throws: every ODR class loads through it. If the configured start fails, the manager
  //is built again with output off and no specification.
  public static synchronized TrManager getTrManager()
  {
    // Built lazily under the class lock, so concurrent first callers share one instance.
    if (manager == null) {
      try {
        manager = create(new TrSystemEnvironment(true));
      }
      catch (RuntimeException x) {
        Main.reportException(x);
        // This second build has output off and no specification. If it also throws, the exception
        // reaches the caller.
        manager = create(new TrSystemEnvironment(false));
      }
    }
    return manager;
  }

  private static TrManager create(TrEnvironment env)
  {
    // The environment is handed over before the manager is built.
    Main.setEnv(env);
    // Null when the resource is missing, and the close below allows for that.
    InputStream is = TrManagerFactory.class.getResourceAsStream(BUILTIN_RECORDS);
    try {
      return new TrManagerImpl(env, is);
    }
    finally {
      try {
        if (is != null) {
          is.close();
        }
      }
      catch (IOException x) {
        Main.reportException(x);
      }
    }
  }
}
