/*
 * The two constants are the only instances, because the constructor is private, so codes compare
 * by identity and each prints its name.
 */
package com.ibm.wsspi.odr;

/**
 * Why the ODR could not route a request.
 */
public class ReasonCode {

    public static final ReasonCode MEMORY_OVERLOAD = new ReasonCode("MEMORY_OVERLOAD");

    public static final ReasonCode NO_SERVERS_AVAILABLE = new ReasonCode("NO_SERVERS_AVAILABLE");

    private final String name;

    private ReasonCode(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
