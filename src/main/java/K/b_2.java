package K;

/**
 * A kind 0 map key: f is its position, and g set means the distance to it is negated.
 */
public final class b_2 {
    public final int f;
    public final boolean g;

    public b_2(int f, boolean g) {
        this.f = f;
        this.g = g;
    }
}
