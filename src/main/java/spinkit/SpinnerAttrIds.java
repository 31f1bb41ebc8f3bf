/*
 * Holds two attribute resource ids, with named indexes into that array.
 */
package spinkit;

public final class SpinnerAttrIds {
    public static final int[] attrIds = { 2130968577, 2130968578 };
    public static final int FIRST = 0;
    public static final int SECOND = 1;
}
