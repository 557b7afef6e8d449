/*
 * Is told of VpnState changes through its single onStatusChanged method.
 */
package callbacks;

import com.renlalin.vpnsdk.VpnState;

public interface VpnStateListener {
    void onStatusChanged(VpnState state);
}
