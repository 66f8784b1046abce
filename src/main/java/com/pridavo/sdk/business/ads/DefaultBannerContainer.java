/*
 * Provides the single shared BannerContainer, the one BannerAdController.hide clears.
 */
package com.pridavo.sdk.business.ads;

/**
 * Stateless singleton that adds nothing to BannerContainer.
 */
public final class DefaultBannerContainer extends BannerContainer {
    public static final DefaultBannerContainer INSTANCE = new DefaultBannerContainer();
}
