package listeners;

/**
 * Receives the result of a launcher: a permission map, a single grant or an ActivityResult.
 */
public interface PermissionResultListener {
    void onActivityResult(Object result);
}
