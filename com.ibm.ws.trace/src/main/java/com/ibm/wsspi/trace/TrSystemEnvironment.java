package com.ibm.wsspi.trace;

import java.io.File;

/*
 * The trace environment of the process, read from system properties:
 *   com.ibm.ws.trace.output   true: records are written to files in the log directory (default false)
 *   com.ibm.ws.trace.dir      the log directory (default: logs, under the working directory)
 *   com.ibm.ws.trace.process  the process name, first part of the file names (default: the process id)
 *   com.ibm.ws.trace.scope    the scope the specification is applied to (default sip)
 *   com.ibm.ws.trace.spec     the trace specification applied in configure(), pattern=level entries
 *                             separated by ':', e.g. sip.message.*=1:sip.message.slow=500 (default: none, off)
 *   com.ibm.ws.trace.options  its options, e.g. dest=sip: the records go to <process>.sip.trc (default trace)
 *   com.ibm.ws.trace.debug    true: the framework's debug messages are printed (default false)
 */
public class TrSystemEnvironment
    implements TrEnvironment
{
  private final boolean output;
  private final File logDirectory;
  private final String processName;
  private final String scope;
  private final String spec;
  private final String options;
  private final boolean debug;

  //With settings false: output off and no specification, whatever the properties say.
  public TrSystemEnvironment(boolean settings)
  {
    // Boolean.getBoolean is true only for the text true, ignoring case. When the property is unset
    // or holds anything else, output stays off.
    output = settings && Boolean.getBoolean("com.ibm.ws.trace.output");
    // A relative path resolves against the working directory.
    logDirectory = new File(System.getProperty("com.ibm.ws.trace.dir", "logs"));
    processName = System.getProperty("com.ibm.ws.trace.process", String.valueOf(ProcessHandle.current().pid()));
    scope = System.getProperty("com.ibm.ws.trace.scope", "sip");
    // Null means configure() applies nothing and every record stays off.
    spec = settings ? System.getProperty("com.ibm.ws.trace.spec") : null;
    // Read even when settings is false, but spec is then null, so configure never passes it on.
    options = System.getProperty("com.ibm.ws.trace.options");
    // Kept in the fallback environment too, so the failure that caused the fallback still prints
    // its stack trace.
    debug = Boolean.getBoolean("com.ibm.ws.trace.debug");
  }

  public boolean enableOutput()
  {
    return output;
  }

  public String getProcessName()
  {
    return processName;
  }

  public File getLogDirectory()
  {
    return logDirectory;
  }

  public ClassLoader getClassLoader()
  {
    return TrSystemEnvironment.class.getClassLoader();
  }

  public TrBooleanExpressionFactory getBooleanExpressionFactory()
  {
    // No conditional specifications: the manager gets null for every scope.
    return null;
  }

  public TrBooleanExpressionFactory getBooleanExpressionFactory(String scopePath)
  {
    return null;
  }

  //Creates the scope first: configure runs before the scope's users create it.
  public void configure(TrManager mgr)
  {
    if (spec == null) {
      return;
    }
    try {
      // Created first because setTrace throws IllegalArgumentException for a scope that does not
      // exist yet.
      mgr.getScope(scope, true);
      mgr.setTrace(scope, spec, options);
    }
    catch (Exception x) {
      // A bad specification or option is printed, not thrown, so the manager still starts with
      // that scope's trace unset.
      reportException(x);
    }
  }

  public void reportException(Exception x)
  {
    System.out.println("trace: " + x);
    if (debug) {
      x.printStackTrace(System.out);
    }
  }

  public boolean isDebugEnabled()
  {
    return debug;
  }

  public void debug(String s)
  {
    System.out.println("trace debug: " + s);
  }
}
