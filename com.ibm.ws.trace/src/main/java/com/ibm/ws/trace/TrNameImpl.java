package com.ibm.ws.trace;

import java.util.ArrayList;
import java.util.List;

//A node of the definition tree (group, record or field), known to the manager by its path.
public abstract class TrNameImpl
{
  protected final TrManagerImpl mgr;
  private final String path;
  private final List<TrNameImpl> children = new ArrayList<TrNameImpl>();

  protected TrNameImpl(String path, TrManagerImpl mgr)
  {
    // The empty path marks the root, and addTraceInfo relies on that.
    this.path = path == null ? "" : path;
    this.mgr = mgr;
  }

  public String getPath()
  {
    return path;
  }

  public String getName()
  {
    // The last segment of the path: "sip.message.slow" gives "slow". A path without '.' is its own
    // name.
    return path.substring(path.lastIndexOf('.') + 1);
  }

  //Definitions may be repeated: a child is linked once.
  public synchronized void addChild(TrNameImpl child)
  {
    // contains uses equals, which no name class shown overrides, so this compares identity.
    if (!children.contains(child)) {
      children.add(child);
    }
  }

  protected synchronized List<TrNameImpl> getChildren()
  {
    // A copy, so callers iterate without holding the lock.
    return new ArrayList<TrNameImpl>(children);
  }

  //One line per name, children indented below it, down to depth levels; the root lists its children only.
  public void addTraceInfo(int indent, int depth, StringBuffer sb)
  {
    if (path.length() == 0) {
      for (TrNameImpl child : getChildren()) {
        child.addTraceInfo(indent, depth, sb);
      }
      return;
    }

    for (int i = 0; i < indent; i++) {
      sb.append(' ');
    }
    sb.append(this).append('\n');

    // Depth 0 prints this line only; each further level adds one generation. The root uses no
    // level.
    if (depth > 0) {
      for (TrNameImpl child : getChildren()) {
        child.addTraceInfo(indent + 2, depth - 1, sb);
      }
    }
  }

  public String toString()
  {
    return TrNameFactory.objectToName(this) + " " + getName();
  }
}
