/*
 * Delivers the ProductEntry list on success, or an error message instead.
 */
package callbacks;

import com.renlalin.vpnsdk.rest.model.ProductEntry;

import java.util.List;

public interface ProductListCallback {
    void onError(String errorString);

    void onSuccess(List<ProductEntry> products);
}
