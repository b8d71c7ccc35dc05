package J3;

/**
 * An s_2 that takes the window value a kind 1 dispatcher hands on.
 */
public interface r_2 extends s_2 {
    void d(O0.k value);
}
