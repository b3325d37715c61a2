// Stand-in for one AppLovin native ad: the texts and addresses an ad row shows.
package com.applovin.nativeAds;

public class AppLovinNativeAd {
    private final String title;
    private final String descriptionText;
    private final String ctaText;
    private final String clickUrl;
    private final String imageUrl;

    AppLovinNativeAd(String title, String descriptionText, String ctaText, String clickUrl, String imageUrl) {
        this.title = title;
        this.descriptionText = descriptionText;
        this.ctaText = ctaText;
        this.clickUrl = clickUrl;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public String getCtaText() {
        return ctaText;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
