package com.ibm.ws.trace;

import com.ibm.wsspi.trace.TrBooleanExpressionFactory;
import com.ibm.wsspi.trace.TrScope;

//A named scope with its current trace specification (null: tracing off).
public class TrScopeImpl
    implements TrScope
{
  //Given when a scope cannot be created: always off.
  public static final TrScopeImpl NULL = new TrScopeImpl("<null>", null);

  private final String name;
  private final TrManagerImpl mgr;
  /**
   * Volatile, so a spec set by setTrace is seen by other threads on their next getTraceSpec.
   */
  private volatile TrSpec spec;

  public TrScopeImpl(String name, TrManagerImpl mgr)
  {
    this.name = name;
    this.mgr = mgr;
  }

  //Specifications here carry no conditions, so no expression factory is needed.
  public void setBooleanExpressionFactory(TrBooleanExpressionFactory f)
  {
  }

  //The same specification for every trace ID.
  public TrSpec getTraceSpec(Object traceID)
  {
    return spec;
  }

  //An empty specification or "off" switches the scope off.
  public void setTraceSpec(String extendedSpecification, String options)
  {
    // Only NULL has no manager. It ignores every specification and stays off.
    if (mgr == null) {
      return;
    }

    String s = extendedSpecification == null ? "" : extendedSpecification.trim();
    // A bad specification throws in TrSpec before spec is assigned, so the previous one stays in
    // force.
    spec = s.length() == 0 || s.equals("off") ? null : new TrSpec(s, options, mgr);

    if (mgr.getEnv().isDebugEnabled()) {
      mgr.getEnv().debug("setTraceSpec " + this);
    }
  }

  public String toString()
  {
    return "scope " + name + " [" + spec + "]";
  }
}
