/*
 * Delivers a list of Endpoint entries on success, or an error message instead.
 */
package callbacks;

import com.renlalin.vpnsdk.rest.model.Endpoint;

import java.util.List;

public interface EndpointListCallback {
    void onError(String errorString);

    void onSuccess(List<Endpoint> result);
}
