package com.pridavo.sdk.business.ads;

/**
 * Stateless singleton that adds nothing to BannerContainer.
 */
public final class NoneAdPlatform extends BannerContainer {
    public static final NoneAdPlatform INSTANCE = new NoneAdPlatform();
}
