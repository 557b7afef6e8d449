package callback;

/** Outcome of a VpnConnector step (config request, access check). */
public interface ResultCallback {
    void onSuccess();

    void onFailure();
}
