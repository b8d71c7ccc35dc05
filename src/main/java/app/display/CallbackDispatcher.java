/*
 * A Consumer whose kind, fixed at construction, picks one of five branches in accept; the target
 * must have the type that the branch casts it to.
 */
package app.display;

import J3.r_2;
import J3.s_2;

import M1.E0_2;

import T2.t_2;

import android.view.Surface;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class CallbackDispatcher implements Consumer<Object> {
    /**
     * Kinds 0 to 3 pick specific branches; any other value takes the default branch.
     */
    public final int kind;
    public final Object target;

    public CallbackDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (kind) {
            case 0:
                u.k update = (u.k) obj;
                Map map = (Map) target;
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    // Example: update.b 10 and key f 4 give 6; if the key's g is true, the
                    // distance becomes -6.
                    int distance = update.b - ((K.b_2) entry.getKey()).f;
                    if (((K.b_2) entry.getKey()).g) {
                        distance = -distance;
                    }
                    int offset = B.j_2.i(distance);
                    m_2 item = (m_2) entry.getValue();
                    // Throws NullPointerException on a null entry value before k is built.
                    item.getClass();
                    E0_2.c(new k(item, offset, -1));
                }
                return;
            case 1:
                ((r_2) (s_2) target).d((O0.k) obj);
                return;
            case 2:
                u.j_2 result = (u.j_2) obj;
                ((Surface) target).release();
                result.getClass();
                return;
            case 3:
                ((t_2) target).setWindowInfoListenerDisplayFeatures((O0.k) obj);
                return;
            default:
                ((s3.e_2) target).getClass();
                E0_2.a();
                return;
        }
    }
}
