package com.ibm.wsspi.trace;

//Collects the records of one unit of work (a request) until they are written.
public interface TrContext {
  //The record's level from the scope's specification; -1 when the record is off.
  public int getTraceLevel(TrRecordDescriptor rd);

  //Null when the record is off.
  public TrRecordState beginRecord(TrRecordDescriptor rd);

  /**
   * Returns a context so that calls chain. When no record is begun because the record is off, the
   * value is dropped.
   */
  public TrContext add(String s);

  public TrContext add(long v);

  public void endRecord(TrRecordState rs);

  /**
   * The value is written as a trace.id record ahead of the collected records.
   */
  public void setCallersContext(Object callersContext);

  //Hands the records collected so far to the output.
  public void write();

  //Writes (or drops) the records, optionally waits until they are out, and returns the context to the pool.
  public void release(boolean write, boolean flush);
}
