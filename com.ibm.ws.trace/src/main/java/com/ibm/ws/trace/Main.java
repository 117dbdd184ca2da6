package com.ibm.ws.trace;

import com.ibm.wsspi.trace.TrEnvironment;

//Holds the trace environment of the process, set by TrManagerFactory before the manager is built.
public class Main
{
  /**
   * Volatile, so an environment set on one thread is seen by reportException on others.
   */
  private static volatile TrEnvironment env;

  public static TrEnvironment getEnv()
  {
    return env;
  }

  public static void setEnv(TrEnvironment e)
  {
    env = e;
  }

  //Reports through the environment; prints when there is none or it fails.
  public static void reportException(Exception x)
  {
    TrEnvironment e = env;
    if (e != null) {
      try {
        e.reportException(x);
        return;
      }
      catch (Exception xx) {
        // The reporting failure is printed and then the original exception below it, so neither is
        // lost.
        xx.printStackTrace(System.out);
      }
    }
    x.printStackTrace(System.out);
  }
}
