/*
 * Turns each kind of definition node into a word and a class, and back: each constant builds its
 * own node type from a path and the manager, and objectToName gives the word TrNameImpl.toString
 * prints before a name, e.g. "record order".
 */
package com.ibm.ws.trace;

//Creates the names of each kind for the manager's name map.
public enum TrNameFactory
{
  Group("group", TrGroupImpl.class) {
    public TrNameImpl createName(String path, TrManagerImpl mgr)
    {
      return new TrGroupImpl(path, mgr);
    }
  },
  RecordDescriptor("record", TrRecordDescriptorImpl.class) {
    public TrNameImpl createName(String path, TrManagerImpl mgr)
    {
      return new TrRecordDescriptorImpl(path, mgr);
    }
  },
  FieldDescriptor("field", TrFieldDescriptorImpl.class) {
    public TrNameImpl createName(String path, TrManagerImpl mgr)
    {
      return new TrFieldDescriptorImpl(path, mgr);
    }
  };

  private final String name;
  private final Class<?> nameClass;

  private TrNameFactory(String name, Class<?> nameClass)
  {
    this.name = name;
    this.nameClass = nameClass;
  }

  /**
   * Each constant overrides this to create its own subclass, so a new kind needs a constant with
   * its own body.
   */
  public abstract TrNameImpl createName(String path, TrManagerImpl mgr);

  public String getName()
  {
    return name;
  }

  public Class<?> getNameClass()
  {
    return nameClass;
  }

  public static String objectToName(Object o)
  {
    for (TrNameFactory f : values()) {
      // The class must match exactly: a subclass of a listed class is not matched and falls
      // through to its class name.
      if (o.getClass() == f.nameClass) {
        return f.name;
      }
    }
    return o.getClass().getName();
  }
}
