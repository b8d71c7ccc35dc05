/*
 * Helpers that shape replies for the Flutter message channel and compare decoded values.
 * wrapResult builds a one-element success list, and wrapError builds a three-element list of code,
 * message and details. createConnectionError builds the error for a channel that could not be
 * reached. deepEquals compares values by content, recursing through arrays, lists and maps.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import android.util.Log;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class PlatformApiPigeonUtils {
    public static final PlatformApiPigeonUtils INSTANCE = new PlatformApiPigeonUtils();

    private PlatformApiPigeonUtils() {
    }

    public final List<Object> wrapResult(Object result) {
        // The reply is a one-element list even when result is null.
        return CollectionsKt.listOf(result);
    }

    public final List<Object> wrapError(Throwable exception) {
        List<Object> errorList;
        // A FlutterError keeps its own code, message and details. Any other Throwable uses its
        // simple class name as the code, its toString as the message, and its cause plus stack
        // trace as the details.
        if (exception instanceof FlutterError) {
            FlutterError error = (FlutterError) exception;
            errorList = CollectionsKt.listOf(
                error.getCode(), error.getMessage(), error.getDetails());
        } else {
            errorList = CollectionsKt.listOf(
                exception.getClass().getSimpleName(),
                exception.toString(),
                "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
        }
        return errorList;
    }

    public final FlutterError createConnectionError(String channelName) {
        return new FlutterError("channel-error",
            "Unable to establish connection on channel: '" + channelName + "'.", "");
    }

    /**
     * Primitive arrays of the same type are compared with Arrays.equals. Object arrays and lists
     * compare their size first, then each index in order, and maps compare size, then each key's
     * value. Any other pair, including mixed kinds such as an array against a list, falls back to
     * Objects.equals.
     */
    public final boolean deepEquals(Object a, Object b) {
        if ((a instanceof byte[]) && (b instanceof byte[])) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if ((a instanceof int[]) && (b instanceof int[])) {
            return Arrays.equals((int[]) a, (int[]) b);
        }
        if ((a instanceof long[]) && (b instanceof long[])) {
            return Arrays.equals((long[]) a, (long[]) b);
        }
        if ((a instanceof double[]) && (b instanceof double[])) {
            return Arrays.equals((double[]) a, (double[]) b);
        }
        if ((a instanceof Object[]) && (b instanceof Object[])) {
            Object[] array = (Object[]) a;
            Object[] otherArray = (Object[]) b;
            if (array.length == otherArray.length) {
                // For a zero-length array the range 0..-1 is empty, so the loop is skipped and
                // equal lengths give true.
                Iterable<Integer> indices = new IntRange(0, array.length - 1);
                if (!((indices instanceof Collection) && ((Collection) indices).isEmpty())) {
                    Iterator<Integer> it = indices.iterator();
                    while (it.hasNext()) {
                        int index = ((IntIterator) it).nextInt();
                        if (!INSTANCE.deepEquals(array[index], otherArray[index])) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        if ((a instanceof List) && (b instanceof List)) {
            List list = (List) a;
            List otherList = (List) b;
            if (list.size() == otherList.size()) {
                // getIndices runs from 0 to size minus one, and is empty for an empty list.
                Iterable<Integer> listIndices = CollectionsKt.getIndices((Collection) a);
                if (!((listIndices instanceof Collection) && ((Collection) listIndices).isEmpty())) {
                    Iterator<Integer> it = listIndices.iterator();
                    while (it.hasNext()) {
                        int index = ((IntIterator) it).nextInt();
                        if (!INSTANCE.deepEquals(list.get(index), otherList.get(index))) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        if ((a instanceof Map) && (b instanceof Map)) {
            Map map = (Map) a;
            Map otherMap = (Map) b;
            // With equal sizes, it is enough that every key of a is found in b with a deep-equal
            // value. Example: {x=[1]} against {x=[1]} is true, while {x=[1]} against {y=[1]} fails
            // at containsKey.
            if (map.size() == otherMap.size()) {
                if (!map.isEmpty()) {
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        if (!otherMap.containsKey(entry.getKey()) || !INSTANCE.deepEquals(entry.getValue(), otherMap.get(entry.getKey()))) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        // Handles null on either side, and types such as sets, which are compared by their own
        // equals.
        return Objects.equals(a, b);
    }
}
