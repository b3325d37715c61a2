// Stand-in for AppLovin's native ad service: answers each request with placeholder ads, from
// another thread as the real service does.
package com.applovin.nativeAds;

import java.util.ArrayList;
import java.util.List;

public class AppLovinNativeAdService {
    public void loadNativeAds(final int count, final AppLovinNativeAdLoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<AppLovinNativeAd> ads = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    ads.add(new AppLovinNativeAd("Placeholder ad " + i, "An ad would show here.", "Open",
                            "https://ads.example/click/" + i, "https://ads.example/image/" + i + ".png"));
                }
                listener.onNativeAdsLoaded(ads);
            }
        }).start();
    }
}
