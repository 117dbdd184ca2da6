package com.ibm.wsspi.trace;

//A source of conditions for a scope's trace specification, given by the environment.
//This implementation offers no conditional specifications; the environment may give none (null).
public interface TrBooleanExpressionFactory {
}
