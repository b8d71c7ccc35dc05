/*
 * Declares two lookups, each taking a context and returning an int for a name.
 */
package app.loader;

import android.content.Context;

public interface LibraryLoader {
    int findLocalVersion(Context context, String name);

    int loadRemoteVersion(Context context, boolean flag, String name);
}
