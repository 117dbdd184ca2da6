package com.ibm.wsspi.trace;

//A group of records (and of other groups) in the tree of record definitions.
public interface TrGroup {
}
