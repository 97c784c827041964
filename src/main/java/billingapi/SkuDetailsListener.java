package billingapi;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.List;

/**
 * Product details listener under its earlier SKU-details name.
 */
public interface SkuDetailsListener extends ProductDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<ProductDetails> list);

    @Override
    default void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        onSkuDetailsResponse(billingResult, list);
    }
}
