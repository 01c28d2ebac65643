/*
 * Integer ids for bindable property names, matched by the mapper's string lookup.
 */
package com.android.amiloop;

public class BR {
    public static final int _all = 0;
    public static final int ami = 1;
    public static final int game = 2;
    public static final int title = 3;
}
