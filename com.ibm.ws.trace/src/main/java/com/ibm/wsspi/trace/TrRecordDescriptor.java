package com.ibm.wsspi.trace;

//The definition of a record kind: its path (e.g. sip.message.arrival) and its fields.
public interface TrRecordDescriptor {
  /**
   * For the shared null descriptor of unknown paths, this is ___null___.
   */
  public String getPath();
}
