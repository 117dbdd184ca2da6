/*
 * Keeps a String array snapshot that is rebuilt under the set's lock after each successful
 * add(String) or remove(String); getArray readers get it through the volatile field without
 * locking.
 */
package com.ibm.ws.odr.util;

import java.util.HashSet;

/**
 * A HashSet of Strings with synchronized add/remove, keeping a String array
 * snapshot of its contents.
 */
public class StringSet extends HashSet {
    private static final long serialVersionUID = 1L;
    private static final String[] NO_STRINGS = new String[0];
    private volatile String[] array = NO_STRINGS;

    public synchronized boolean add(String arg) {
        if (super.add(arg)) {
            // A new array replaces the old one instead of changing it, so arrays already handed
            // out stay as they were.
            array = (String[]) toArray(NO_STRINGS);
            return true;
        }
        return false;
    }

    public synchronized boolean remove(String arg) {
        if (super.remove(arg)) {
            array = (String[]) toArray(NO_STRINGS);
            return true;
        }
        return false;
    }

    public String[] getArray() {
        return array;
    }
}
