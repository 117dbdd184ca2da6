package com.ibm.wsspi.trace;

import java.io.File;
import java.io.InputStream;

//The trace manager: record definitions, scopes with their trace specifications, contexts and readers.
public interface TrManager {
  public TrScope getScope(String name, boolean createOkay);

  public TrContext obtainContext(TrScope scope);

  /**
   * With a trace ID, the context stays disabled while the scope's specification is off or empty.
   */
  public TrContext obtainContext(TrScope scope, Object traceID);

  //Gives the null descriptor (level -1 everywhere) when the path is not a record.
  public TrRecordDescriptor findRecordDescriptor(String path);

  /**
   * True for the framework's own records, such as trace.file and trace.id, which a reader returns
   * before the caller's records.
   */
  public boolean isTraceRecordDescriptor(TrRecordDescriptor rd);

  //Adds record definitions from trace XML.
  public void configure(File cfgFile) throws Exception;

  public void configure(String xml) throws Exception;

  //Throws IllegalArgumentException when the scope is unknown.
  public void setTrace(String scopePath, String extendedSpecification, String options) throws Exception;

  public TrRecordReader getRecordReader(String path) throws Exception;

  public TrRecordReader getRecordReader(InputStream is) throws Exception;

  public String getAllTraceInfo();

  public String getTraceInfo(String path);
}
