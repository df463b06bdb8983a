/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): the listener of a dynamic config fetch.
 */
package com.getui.gtc.dyc.b;

import java.util.Map;

public interface c {

    /** The config was fetched: the kept one before, and the new one. */
    void a(Map oldOnes, Map newOnes);

    /** The server answered something that is not a config. */
    void b(String error);

    /** The fetch failed; the cause is the IOException. */
    void a(Exception e);
}
