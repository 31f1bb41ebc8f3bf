package spinkit;

/**
 * Holds a raw style resource id literal.
 */
public final class SpinnerStyleIds {
    // style resource id
    public static final int progressStyleId = 2131952077;
}
