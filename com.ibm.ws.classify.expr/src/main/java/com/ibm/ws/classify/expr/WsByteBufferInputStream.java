package com.ibm.ws.classify.expr;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.InputStream;

/**
 * Reads the bytes of a message body held in byte buffers, buffer after buffer,
 * each from its position to its limit. It reads through duplicates, so the
 * buffers themselves are left as they were for the proxy to forward.
 */
public class WsByteBufferInputStream extends InputStream
{
  private static final TraceComponent tc = Tr.register(WsByteBufferInputStream.class, "Classify", "com.ibm.ws.classify.nls.Messages");

  private final WsByteBuffer[] buffers;

  private int current = 0;

  public WsByteBufferInputStream(final WsByteBuffer[] bufs)
  {
    // A null array gives an empty stream. Null entries keep their slot and are skipped when
    // reading.
    buffers = new WsByteBuffer[bufs == null ? 0 : bufs.length];
    int total = 0;
    for (int i = 0; i < buffers.length; i++)
    {
      if (bufs[i] != null)
      {
        // A duplicate shares the content but has its own position, so reading moves only the copy.
        // The caller's buffers keep their position, which the test checks.
        buffers[i] = bufs[i].duplicate();
        total += buffers[i].remaining();
      }
    }
    if (tc.isDebugEnabled())
      Tr.debug(tc, "buffers=" + buffers.length + " bytes=" + total);
  }

  @Override
  public int read()
  {
    final WsByteBuffer buf = nextReadable();
    // The mask makes byte 0xFF come back as 255, so it cannot be mistaken for -1 at end of stream.
    return buf == null ? -1 : buf.get() & 0xff;
  }

  @Override
  public int read(final byte[] b, final int off, final int len)
  {
    if (off < 0 || len < 0 || len > b.length - off)
      throw new IndexOutOfBoundsException();
    if (len == 0)
      return 0;
    int count = 0;
    WsByteBuffer buf;
    while (count < len && (buf = nextReadable()) != null)
    {
      final int n = Math.min(len - count, buf.remaining());
      buf.get(b, off + count, n);
      count += n;
    }
    // Gives -1 only when no byte could be read. A short read returns its count.
    return count == 0 ? -1 : count;
  }

  @Override
  public int available()
  {
    int total = 0;
    // Buffers before current are null or drained, so they have nothing left to count.
    for (int i = current; i < buffers.length; i++)
      if (buffers[i] != null)
        total += buffers[i].remaining();
    return total;
  }

  // the buffer to read from next, or null at the end of the body
  private WsByteBuffer nextReadable()
  {
    // Moves current past null and drained buffers. It never moves back, so finished buffers are
    // not looked at again.
    while (current < buffers.length)
    {
      if (buffers[current] != null && buffers[current].hasRemaining())
        return buffers[current];
      current++;
    }
    return null;
  }
}
