// A small replacement for the maker's utility library, which cannot be had: only what the admin tools call.
package com.infinitekind.util;

import java.util.Vector;

/** A list of values: strings, tables and lists. */
public class StreamVector extends Vector<Object> {
}
