package J3;

/**
 * The type a kind 1 dispatcher target is declared as; r_2 is the kind that takes the value.
 */
public interface s_2 {
}
