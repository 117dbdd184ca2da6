/*
 * Supplies a trace manager with host settings: whether output is written and where, a class
 * loader, boolean expression factories, exception reporting, debug logging, and a hook to
 * configure the manager.
 */
package com.ibm.wsspi.trace;

import java.io.File;

public interface TrEnvironment {
  public boolean enableOutput();

  public String getProcessName();

  public File getLogDirectory();

  public ClassLoader getClassLoader();

  public TrBooleanExpressionFactory getBooleanExpressionFactory();

  public TrBooleanExpressionFactory getBooleanExpressionFactory(String scopePath);

  //Applies the environment's own configuration to the manager.
  public void configure(TrManager mgr);

  public void reportException(Exception x) throws Exception;

  public boolean isDebugEnabled();

  public void debug(String s);
}
