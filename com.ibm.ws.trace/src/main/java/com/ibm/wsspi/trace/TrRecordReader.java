package com.ibm.wsspi.trace;

import java.io.Closeable;

//Reads trace records back, in the order they were written.
public interface TrRecordReader extends Closeable {
  //Moves to the next record; false at the end.
  public boolean next() throws Exception;

  /**
   * Includes the framework's own records, such as trace.file and trace.id, at the start of a file.
   */
  public String getPath();

  //Null when the record's path is not defined in this manager.
  public TrRecordDescriptor getRecordDescriptor();

  public long getTime();

  //The values in add() order: String, Long or null.
  public Object[] getFields();
}
