/*
 * Encodes trace records into fixed 4096-byte blocks obtained from the TrManagerImpl, using the
 * layout described below. A caller writes each record as beginRecord, then any number of addString
 * and addLong calls, then endRecord; Buffer does not check that order. Every byte goes through
 * write(byte[], int), which fills the last block and obtains a new one when it is full, so a value
 * may span two blocks. writeTo copies the filled part of each block in order. release returns the
 * blocks and then the buffer to the manager, after which the buffer must not be used.
 */
package com.ibm.ws.trace;

import com.ibm.wsspi.trace.TrRecordDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/*
 * Encoded records, in pooled blocks. A record is 'R', its path, its time (long), its fields
 * ('S' string, 'J' long, 'N' null) and 'E'. Strings are an int length and UTF-8 bytes; numbers
 * are big-endian (as DataInput reads them).
 */
public class Buffer
{
  private static final int BLOCK_SIZE = 4096;

  public static class Block
  {
    final byte[] data = new byte[BLOCK_SIZE];
    int length;

    public Block(TrManagerImpl mgr)
    {
    }

    public void reset()
    {
      length = 0;
    }
  }

  private final TrManagerImpl mgr;
  private final List<Block> blocks = new ArrayList<Block>();
  /**
   * One scratch array serves every number and tag, so a Buffer takes one writer at a time.
   */
  private final byte[] number = new byte[8];

  public Buffer(TrManagerImpl mgr)
  {
    this.mgr = mgr;
  }

  public void beginRecord(TrRecordDescriptor rd, long time)
  {
    write('R');
    writeString(rd.getPath());
    writeNumber(time, 8);
  }

  public void addString(String s)
  {
    if (s == null) {
      write('N');
    }
    else {
      write('S');
      writeString(s);
    }
  }

  public void addLong(long v)
  {
    write('J');
    writeNumber(v, 8);
  }

  public void endRecord()
  {
    write('E');
  }

  public void writeTo(OutputStream out) throws IOException
  {
    for (Block b : blocks) {
      out.write(b.data, 0, b.length);
    }
  }

  //Gives the blocks back, then itself.
  public void release()
  {
    for (Block b : blocks) {
      mgr.release(b);
    }
    blocks.clear();
    mgr.release(this);
  }

  private void writeString(String s)
  {
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    writeNumber(bytes.length, 4);
    write(bytes, bytes.length);
  }

  private void writeNumber(long v, int size)
  {
    for (int i = 0; i < size; i++) {
      // For example, writeNumber(258, 4) gives the bytes 00 00 01 02, most significant first.
      number[i] = (byte) (v >>> (8 * (size - 1 - i)));
    }
    write(number, size);
  }

  private void write(int b)
  {
    number[0] = (byte) b;
    write(number, 1);
  }

  private void write(byte[] bytes, int len)
  {
    int off = 0;
    while (off < len) {
      Block b = blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
      if (b == null || b.length == BLOCK_SIZE) {
        b = mgr.obtainBufferBlock();
        blocks.add(b);
      }
      // For example, a 10-byte value reaching a block that already holds 4090 bytes puts 6 bytes
      // there and 4 in a new block.
      int n = Math.min(len - off, BLOCK_SIZE - b.length);
      System.arraycopy(bytes, off, b.data, b.length, n);
      b.length += n;
      off += n;
    }
  }
}
