package com.ibm.ws.trace;

import com.ibm.wsspi.trace.TrGroup;

//A group of records and groups; path null is the root.
public class TrGroupImpl
    extends TrNameImpl
    implements TrGroup
{
  /**
   * The root passes path null, which TrNameImpl stores as the empty path.
   */
  public TrGroupImpl(String path, TrManagerImpl mgr)
  {
    super(path, mgr);
  }
}
