// Stand-in for the Google Mobile Ads SDK's rewarded video ad: a load answers "loaded" on the main
// thread; showing a loaded ad opens, starts, rewards with what setReward gave, and closes it.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    public static final String TAG = "MobileAds";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded = false;
    private RewardItem reward;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * The reward that the next shown ad gives; set by the stand-in's caller.
     */
    public void setReward(final String type, final int amount) {
        reward = new RewardItem() {
            @Override
            public String getType() {
                return type;
            }

            @Override
            public int getAmount() {
                return amount;
            }
        };
    }

    public void loadAd(final String adUnitId, AdRequest request) {
        Log.i(TAG, "loadAd " + adUnitId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.onRewardedVideoAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        // Events fire at once inside show(); the SDK reports them as its ad screen plays.
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        if (reward != null) {
            listener.onRewarded(reward);
        }
        listener.onRewardedVideoAdClosed();
    }

    public void resume(Context context) {
        Log.i(TAG, "resume");
    }

    public void pause(Context context) {
        Log.i(TAG, "pause");
    }

    public void destroy(Context context) {
        Log.i(TAG, "destroy");
    }
}
