package B;

/**
 * Converts a kind 0 signed distance into an offset. The conversion is not shown by its caller,
 * so the distance is the offset.
 */
public final class j_2 {
    private j_2() {
    }

    public static int i(int distance) {
        return distance;
    }
}
