package com.ibm.ws.trace;

import java.io.Serializable;

//A trace XML document (record definitions) as read, kept to be stored with the trace files.
public class TraceXml
    implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String path;
  private final byte[] bytes;

  public TraceXml(String path, byte[] bytes)
  {
    this.path = path;
    // The bytes are kept as read, so the stored copy can be parsed again.
    this.bytes = bytes;
  }

  public String getPath()
  {
    return path;
  }

  public byte[] getBytes()
  {
    return bytes;
  }

  /**
   * Adds its definitions to the parser's manager.
   */
  public void parse(TraceXmlParser p) throws Exception
  {
    p.parseDocument(path, bytes);
  }
}
