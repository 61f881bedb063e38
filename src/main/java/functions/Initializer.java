package functions;

/**
 * Computes a lazily held value once it is first asked for.
 */
public interface Initializer {
    Object invoke();
}
