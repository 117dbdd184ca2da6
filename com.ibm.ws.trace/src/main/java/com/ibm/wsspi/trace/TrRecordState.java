package com.ibm.wsspi.trace;

//The token of a record begun in a context, handed back to endRecord.
public interface TrRecordState {
}
