// Stand-in for the Google Mobile Ads SDK's mediation adapter type.
package com.google.android.gms.ads.reward.mediation;

/**
 * Empty here; the SDK's adapter declares initialize, loadAd and showVideo.
 */
public interface MediationRewardedVideoAdAdapter {
}
