/*
 * Signals success or failure of an operation, with neither side carrying any value.
 */
package callbacks;

public interface SimpleCallback {
    void onError();

    void onSuccess();
}
