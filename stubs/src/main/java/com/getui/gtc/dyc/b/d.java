/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): a base for listeners of a dynamic config fetch.
 */
package com.getui.gtc.dyc.b;

public abstract class d implements c {
}
