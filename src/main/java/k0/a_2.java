package k0;

/**
 * A consumer of one value; CallbackDispatcher implements accept.
 */
public interface a_2 {
    void accept(Object obj);
}
