// Stand-in for the Appodeal ads SDK, which no registry here serves: just the calls MainActivity
// makes. It shows no ads; show and hide toggle the banner view given to setBannerViewId.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class Appodeal {
    private static int bannerViewId;

    public static void disableNetwork(Context context, String network) {
    }

    public static void setBannerViewId(int id) {
        bannerViewId = id;
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
    }

    public static void disableLocationPermissionCheck() {
    }

    /**
     * Empty in this stub, whereas the real initialize starts the SDK and loads ads of the given
     * types.
     */
    public static void initialize(Activity activity, String appKey, int adTypes) {
    }

    public static void show(Activity activity, int adTypes) {
        setBannerVisibility(activity, View.VISIBLE);
    }

    public static void hide(Activity activity, int adTypes) {
        setBannerVisibility(activity, View.GONE);
    }

    private static void setBannerVisibility(Activity activity, int visibility) {
        View banner = activity.findViewById(bannerViewId);
        if (banner != null) {
            banner.setVisibility(visibility);
        }
    }
}
