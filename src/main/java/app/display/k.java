package app.display;

/**
 * Posted by kind 0 for each map entry: hands the offset to its item when run. The third
 * argument's use is not shown by the caller (it passes -1), so it is not kept.
 */
public final class k implements Runnable {
    private final m_2 item;
    private final int offset;

    public k(m_2 item, int offset, int unused) {
        this.item = item;
        this.offset = offset;
    }

    @Override // java.lang.Runnable
    public final void run() {
        item.a(offset);
    }
}
