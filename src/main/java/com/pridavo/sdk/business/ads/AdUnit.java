/*
 * Describes an ad unit by its name and its id.
 */
package com.pridavo.sdk.business.ads;

public interface AdUnit {
    String getName();

    String getId();
}
