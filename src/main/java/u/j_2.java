package u;

/**
 * The kind 2 result; the dispatcher only requires it to be non-null.
 */
public final class j_2 {
}
