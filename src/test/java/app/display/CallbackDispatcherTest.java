/*
 * Checks CallbackDispatcher, which is built from a target and a kind number and applies each
 * update passed to accept. Kind 0 posts offsets to map entries. Kinds 1 and 3 hand the value on,
 * kind 2 releases a surface, and kind 7 bumps a counter. The second test pins where mismatched
 * targets and nulls fail.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackDispatcherTest {
    @Test
    public void everyKindReachesItsEffect() {
        List<Object> seen = new ArrayList<>();
        Map<K.b_2, m_2> items = new LinkedHashMap<>();
        items.put(new K.b_2(3, false), seen::add);
        items.put(new K.b_2(3, true), seen::add);
        // Each key's f is measured from b = 10, giving 7; the key flagged true gets −7.
        new CallbackDispatcher(items, 0).accept(new u.k(10));
        // The offsets are posted, not handed on at once.
        assertTrue(seen.isEmpty());
        // Idling the main looper delivers the values in the map's insertion order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(7, -7), seen);

        O0.k value = new O0.k();
        J3.r_2 consumer = seen::add;
        new CallbackDispatcher(consumer, 1).accept(value);
        T2.t_2 window = seen::add;
        new CallbackDispatcher(window, 3).accept(value);
        assertEquals(List.of(7, -7, value, value), seen);

        Surface surface = new Surface(new SurfaceTexture(0));
        new CallbackDispatcher(surface, 2).accept(new u.j_2());
        assertFalse(surface.isValid());

        int calls = M1.E0_2.calls;
        // Kind 7 counts exactly once, even with a null update.
        new CallbackDispatcher(new s3.e_2(), 7).accept(null);
        assertEquals(calls + 1, M1.E0_2.calls);
    }

    @Test
    public void mismatchedPairsAndNullsFailWhereTheCommentsSay() {
        CallbackDispatcher notConsumer = new CallbackDispatcher(new J3.s_2() {}, 1);
        // A target of the wrong type for its kind fails with a cast error.
        assertThrows(ClassCastException.class, () -> notConsumer.accept(new O0.k()));

        Map<K.b_2, m_2> items = new LinkedHashMap<>();
        items.put(new K.b_2(0, false), null);
        CallbackDispatcher offsets = new CallbackDispatcher(items, 0);
        // A null effect fails inside accept, before anything is posted.
        assertThrows(NullPointerException.class, () -> offsets.accept(new u.k(1)));
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        Surface surface = new Surface(new SurfaceTexture(0));
        CallbackDispatcher release = new CallbackDispatcher(surface, 2);
        assertThrows(NullPointerException.class, () -> release.accept(null));
        // The surface is released even though accept threw.
        assertFalse(surface.isValid());

        int calls = M1.E0_2.calls;
        CallbackDispatcher other = new CallbackDispatcher(null, 7);
        assertThrows(NullPointerException.class, () -> other.accept(null));
        // A null target fails without bumping the counter.
        assertEquals(calls, M1.E0_2.calls);
    }
}
