/*
 * Defines the billing operations: listing products, checking one product, and acknowledging or
 * consuming a purchase by its token. Each operation reports through a callback rather than a
 * return value.
 */
package com.pridavo.sdk.business.charge;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface PurchaseService {
    void queryProducts(Function1<? super List<String>, Unit> record);

    void queryProduct(String productId, Function1<? super Boolean, Unit> callback);

    void acknowledgePurchase(String purchaseToken, Function1<? super Boolean, Unit> callback);

    void consumePurchase(String purchaseToken, Function1<? super Boolean, Unit> callback);
}
