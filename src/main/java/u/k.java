package u;

/**
 * The kind 0 update: b is the position each key's f is measured from.
 */
public final class k {
    public final int b;

    public k(int b) {
        this.b = b;
    }
}
