package com.ibm.ws.trace;

import com.ibm.wsspi.trace.TrContext;
import com.ibm.wsspi.trace.TrRecordDescriptor;
import com.ibm.wsspi.trace.TrRecordState;
import com.ibm.wsspi.trace.TrScope;

/*
 * Collects the records of one unit of work in a Buffer until write(). Levels come from a fixed
 * specification if one was set, otherwise from the scope's current one, looked up at each call
 * (a long-lived context follows setTrace). The first record after a callers context was set is
 * preceded by a trace.id record naming it. Pooled by the manager: init resets everything.
 */
public class TrContextImpl
    implements TrContext
{
  private static class RecordState
      implements TrRecordState
  {
  }

  private final TrManagerImpl mgr;
  private TrScopeImpl scope;
  private TrSpec spec;
  private Object callersContext;
  private Buffer buffer;
  private TrDestination destination;
  private RecordState open;
  private boolean idWritten;

  public TrContextImpl(TrManagerImpl mgr)
  {
    this.mgr = mgr;
  }

  public void init(TrScope scope)
  {
    // Records left from the previous use are released unwritten, so a pooled context starts empty.
    discard();
    this.scope = (TrScopeImpl) scope;
    spec = null;
    callersContext = null;
  }

  public void setTraceSpec(TrSpec spec)
  {
    this.spec = spec;
  }

  private TrSpec currentSpec()
  {
    if (spec != null) {
      return spec;
    }
    // With neither a fixed spec nor a scope the level is -1, and nothing is recorded.
    return scope == null ? null : scope.getTraceSpec(callersContext);
  }

  public int getTraceLevel(TrRecordDescriptor rd)
  {
    TrSpec s = currentSpec();
    return s == null ? -1 : s.getLevel(rd);
  }

  public void setCallersContext(Object callersContext)
  {
    this.callersContext = callersContext;
  }

  public TrRecordState beginRecord(TrRecordDescriptor rd)
  {
    TrSpec s = currentSpec();
    // A negative level means the record is not wanted. Null is returned, and add and endRecord
    // ignore it.
    if (s == null || s.getLevel(rd) < 0) {
      return null;
    }

    // Records do not nest; a record still open is closed before the next begins.
    if (open != null) {
      endRecord(open);
    }
    long now = System.currentTimeMillis();
    if (buffer == null) {
      buffer = mgr.obtainBuffer();
      // The destination is fixed by the spec in force at the buffer's first record; later spec
      // changes do not redirect records already collected.
      destination = s.getDestination();
    }
    // The id record is written at most once per write cycle and shares the timestamp of the record
    // it precedes.
    if (callersContext != null && !idWritten) {
      buffer.beginRecord(mgr.getIdRecordDescriptor(), now);
      buffer.addString(String.valueOf(callersContext));
      buffer.endRecord();
      idWritten = true;
    }
    buffer.beginRecord(rd, now);
    // A new state per record means endRecord with a stale state does nothing.
    open = new RecordState();
    return open;
  }

  public TrContext add(String s)
  {
    if (open != null) {
      buffer.addString(s);
    }
    return this;
  }

  public TrContext add(long v)
  {
    if (open != null) {
      buffer.addLong(v);
    }
    return this;
  }

  public void endRecord(TrRecordState rs)
  {
    if (rs != null && rs == open) {
      buffer.endRecord();
      open = null;
    }
  }

  //Hands the records to the destination (which drops them when output is off); the callers context ends here.
  public void write()
  {
    if (open != null) {
      endRecord(open);
    }
    if (buffer != null) {
      destination.write(buffer);
      buffer = null;
      destination = null;
    }
    // After write the next records carry no id record unless a callers context is set again.
    callersContext = null;
    idWritten = false;
  }

  public void release(boolean write, boolean flush)
  {
    if (write) {
      write();
    }
    else {
      discard();
    }

    TrLoggerImpl logger = mgr.getLogger();
    if (flush && logger != null) {
      logger.flush();
    }
    // The context goes back to the pool whether its records were written or discarded, and must
    // not be used after this.
    mgr.putContext(this);
  }

  private void discard()
  {
    open = null;
    idWritten = false;
    if (buffer != null) {
      buffer.release();
      buffer = null;
    }
    destination = null;
  }
}
