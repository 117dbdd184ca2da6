package com.ibm.wsspi.trace;

//A named set of records sharing one trace specification.
public interface TrScope {
}
