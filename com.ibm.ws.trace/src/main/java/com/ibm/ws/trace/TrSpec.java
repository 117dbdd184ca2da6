package com.ibm.ws.trace;

import com.ibm.wsspi.trace.TrRecordDescriptor;

import java.util.Arrays;

/*
 * A trace specification: entries pattern=level separated by ':'. A pattern is a record path, a group
 * path (with or without ".*": all records below it) or "*"; the level is an int, "off" (-1) or
 * missing (0); the last matching entry wins, a record no entry matches is off (-1).
 * Options: dest=<name> (default trace), the destination of the records.
 * The framework's own records (trace.*) are never enabled by a specification.
 */
public class TrSpec
{
  /**
   * Marks a level not yet computed.
   */
  private static final int UNKNOWN = Integer.MIN_VALUE;

  private final TrManagerImpl mgr;
  private final String text;
  private final String[] patterns;
  private final int[] levels;
  private final TrDestination destination;

  //levels by record index, computed on first use
  private volatile int[] cache = new int[0];

  public TrSpec(String spec, String options, TrManagerImpl mgr)
  {
    this.mgr = mgr;
    this.text = spec;

    // split drops trailing empty entries, so "a=1:" is one entry. An empty entry in the middle, as
    // in "a::b", fails as an empty pattern.
    String[] entries = spec.split(":");
    patterns = new String[entries.length];
    levels = new int[entries.length];
    for (int i = 0; i < entries.length; i++) {
      String entry = entries[i].trim();
      int eq = entry.indexOf('=');
      String pattern = (eq < 0 ? entry : entry.substring(0, eq)).trim();
      // "sip.*" becomes "sip", which matches the group itself and everything below it. ".*" alone
      // leaves an empty pattern and fails.
      if (pattern.endsWith(".*")) {
        pattern = pattern.substring(0, pattern.length() - 2);
      }
      if (pattern.length() == 0) {
        throw new IllegalArgumentException("trace specification '" + spec + "': empty pattern");
      }
      patterns[i] = pattern;
      levels[i] = eq < 0 ? 0 : parseLevel(entry.substring(eq + 1).trim(), spec);
    }

    String dest = "trace";
    if (options != null && options.trim().length() > 0) {
      for (String option : options.split(",")) {
        option = option.trim();
        // Only dest= with a non-empty value is accepted. When given more than once, the last one
        // wins.
        if (!option.startsWith("dest=") || option.length() == 5) {
          throw new IllegalArgumentException("unknown trace option '" + option + "'");
        }
        dest = option.substring(5);
      }
    }
    // The destination is fetched here, but its file is opened only on the first write.
    destination = mgr.getDestination(dest);
  }

  private static int parseLevel(String level, String spec)
  {
    if ("off".equals(level)) {
      return -1;
    }
    try {
      return Integer.parseInt(level);
    }
    catch (NumberFormatException x) {
      throw new IllegalArgumentException("trace specification '" + spec + "': bad level '" + level + "'");
    }
  }

  public TrDestination getDestination()
  {
    return destination;
  }

  public int getLevel(TrRecordDescriptor rd)
  {
    if (!(rd instanceof TrRecordDescriptorImpl)) {
      return -1;
    }

    int index = ((TrRecordDescriptorImpl) rd).getIndex();
    int[] c = cache;
    // Grows to 16 past the needed index, with the new slots UNKNOWN. For example, index 3 on an
    // empty cache gives length 19.
    if (index >= c.length) {
      int length = c.length;
      c = Arrays.copyOf(c, index + 16);
      Arrays.fill(c, length, c.length, UNKNOWN);
      cache = c;
    }

    int level = c[index];
    if (level == UNKNOWN) {
      level = computeLevel(rd);
      c[index] = level;
    }
    return level;
  }

  //Only the records defined in the manager count: not the null descriptor, not the framework's own.
  private int computeLevel(TrRecordDescriptor rd)
  {
    String path = rd.getPath();
    // Identity against the name map excludes the null descriptor and descriptors of another
    // manager.
    if (mgr.getName(path) != rd || mgr.isTraceRecordDescriptor(rd)) {
      return -1;
    }

    // Later entries override earlier ones: "*=1:sip=off" gives -1 under sip and 1 elsewhere.
    int level = -1;
    for (int i = 0; i < patterns.length; i++) {
      String p = patterns[i];
      // Prefix match at a '.' boundary: "sip" matches "sip.message.slow" but not "sipx.slow".
      if (p.equals("*") || path.equals(p) || path.startsWith(p + ".")) {
        level = levels[i];
      }
    }
    return level;
  }

  public String toString()
  {
    return text;
  }
}
