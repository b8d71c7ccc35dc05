/*
 * Builds an n_2 from a context, a name and a LibraryLoader.
 */
package app.loader;

import D0.n_2;

import android.content.Context;

public interface LoaderFactory {
    n_2 createLoader(Context context, String name, LibraryLoader loader);
}
