package T2;

/**
 * The kind 3 dispatcher target: takes the window value as its display features.
 */
public interface t_2 {
    void setWindowInfoListenerDisplayFeatures(O0.k value);
}
