package app.display;

/**
 * A kind 0 map value: takes the offset computed for its key.
 */
public interface m_2 {
    void a(int offset);
}
