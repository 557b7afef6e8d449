/*
 * Reports an operation ending either in an error message or in plain success.
 */
package callbacks;

public interface CompletionCallback {
    void onError(String errorString);

    void onSuccess();
}
