/*
 * Delivers one string on success, or an error message on failure.
 */
package callbacks;

public interface StringResultCallback {
    void onError(String errorString);

    void onSuccess(String value);
}
