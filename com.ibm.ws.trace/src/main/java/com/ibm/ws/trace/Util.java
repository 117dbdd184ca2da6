package com.ibm.ws.trace;

import java.io.IOException;
import java.io.InputStream;

public class Util
{
  /**
   * Reads the stream to its end and leaves it open; the caller still owns it and must close it.
   */
  public static byte[] toBytes(InputStream is) throws IOException
  {
    return is.readAllBytes();
  }

  //Paths of groups, records and fields use '.' as separator; the root group's path is empty.
  public static String makePath(String parentPath, String name)
  {
    return parentPath == null || parentPath.length() == 0 ? name : parentPath + "." + name;
  }
}
