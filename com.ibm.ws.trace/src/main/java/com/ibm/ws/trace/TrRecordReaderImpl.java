/*
 * Decodes records laid out as the tag byte 'R', the path string, the time as a long, then tagged
 * field values ending with 'E'. Each next() loads one record into path, time and fields, and the
 * getters give that record until the following call. A string is an int length followed by that
 * many UTF-8 bytes.
 */
package com.ibm.ws.trace;

import com.ibm.wsspi.trace.TrRecordDescriptor;
import com.ibm.wsspi.trace.TrRecordReader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

//Reads the records of a trace file (see Buffer for the encoding).
public class TrRecordReaderImpl
    implements TrRecordReader
{
  private final TrManagerImpl mgr;
  private final DataInputStream in;
  private String path;
  private long time;
  private Object[] fields;

  public TrRecordReaderImpl(String path, TrManagerImpl mgr) throws IOException
  {
    this(new FileInputStream(path), mgr);
  }

  public TrRecordReaderImpl(InputStream is, TrManagerImpl mgr)
  {
    this.mgr = mgr;
    in = new DataInputStream(new BufferedInputStream(is));
  }

  public boolean next() throws IOException
  {
    // read() gives -1 at the end of the stream, which is a normal end only here, between records.
    int tag = in.read();
    if (tag < 0) {
      return false;
    }
    if (tag != 'R') {
      throw new IOException("not a trace record: tag " + tag);
    }

    path = readString();
    time = in.readLong();
    List<Object> values = new ArrayList<Object>();
    // readUnsignedByte, unlike read(), throws EOFException at the end of the stream, so a record
    // cut short is an error rather than an end.
    for (tag = in.readUnsignedByte(); tag != 'E'; tag = in.readUnsignedByte()) {
      if (tag == 'S') {
        values.add(readString());
      }
      else if (tag == 'J') {
        values.add(in.readLong());
      }
      else if (tag == 'N') {
        // A null string added to a context comes back as null, as in "shop.refund [null]".
        values.add(null);
      }
      else {
        throw new IOException("record " + path + ": bad field tag " + tag);
      }
    }
    // A new array per record, so an array from an earlier record is not overwritten.
    fields = values.toArray();
    return true;
  }

  private String readString() throws IOException
  {
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public String getPath()
  {
    return path;
  }

  public TrRecordDescriptor getRecordDescriptor()
  {
    TrNameImpl name = mgr.getName(path);
    // Null also when the path names a group or a field rather than a record.
    return name instanceof TrRecordDescriptor ? (TrRecordDescriptor) name : null;
  }

  public long getTime()
  {
    return time;
  }

  public Object[] getFields()
  {
    return fields;
  }

  public void close() throws IOException
  {
    in.close();
  }
}
