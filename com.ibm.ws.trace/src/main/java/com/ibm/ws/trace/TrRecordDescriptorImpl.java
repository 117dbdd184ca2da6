package com.ibm.ws.trace;

import com.ibm.wsspi.trace.TrRecordDescriptor;

//A record kind; its children are its fields, in the order they are added.
public class TrRecordDescriptorImpl
    extends TrNameImpl
    implements TrRecordDescriptor
{
  private final int index;

  public TrRecordDescriptorImpl(String path, TrManagerImpl mgr)
  {
    super(path, mgr);
    // Registered in the constructor, so every record descriptor takes the next index, even one not
    // in the name map.
    index = mgr.registerRecordDescriptor(this);
  }

  //The record's index in the manager's registry (TrSpec keeps its levels by it).
  public int getIndex()
  {
    return index;
  }
}
