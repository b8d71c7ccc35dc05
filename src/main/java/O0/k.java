package O0;

/**
 * The window value that kinds 1 and 3 hand on unchanged; no member of it is used.
 */
public final class k {
}
