package D0;

/**
 * The loader a LoaderFactory builds for a named library; no member of it is used.
 */
public interface n_2 {
}
