package s3;

/**
 * The target of every other kind; the dispatcher only requires it to be non-null.
 */
public final class e_2 {
}
