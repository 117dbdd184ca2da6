package com.ibm.ws.trace;

//A field of a record, with its type (string or long).
public class TrFieldDescriptorImpl
    extends TrNameImpl
{
  /**
   * Volatile, so a type set by one thread is seen by toString on another.
   */
  private volatile String type = "string";

  public TrFieldDescriptorImpl(String path, TrManagerImpl mgr)
  {
    super(path, mgr);
  }

  public void setType(String type)
  {
    // Rejects null and any other type, and leaves the current type unchanged.
    if (!"string".equals(type) && !"long".equals(type)) {
      throw new IllegalArgumentException("field '" + getPath() + "': unknown type '" + type + "'");
    }
    this.type = type;
  }

  public String toString()
  {
    return super.toString() + " " + type;
  }
}
