/*
 * Delivers the VpnServer list on success, while a failure carries no message at all.
 */
package callbacks;

import com.renlalin.vpnsdk.rest.model.VpnServer;

import java.util.List;

public interface ServerListResultCallback {
    void onError();

    void onSuccess(List<VpnServer> servers);
}
