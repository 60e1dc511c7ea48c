/*
 * Checks what MyUnityPlayerActivity does as it starts and ends: it stores the deep link of its
 * starting intent, becomes UnityPlayer's current activity and passes the lifecycle calls on to the
 * rewarded video ad.
 */
package com.aldarix.upslots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends UnityTestBase {

    @Test
    public void deepLinkIsStoredForUnity() throws Exception {
        // The link is split into scheme, host, path, raw query and a param object with each query
        // pair, so room=7 becomes "7".
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("upslots://open/lobby?room=7&from=mail")));
        JSONObject link = new JSONObject(activity.getSDKUtil().getDeepLink());
        assertEquals("upslots", link.getString("scheme"));
        assertEquals("open", link.getString("host"));
        assertEquals("/lobby", link.getString("path"));
        assertEquals("room=7&from=mail", link.getString("query"));
        assertEquals("7", link.getJSONObject("param").getString("room"));
        assertEquals("mail", link.getJSONObject("param").getString("from"));
    }

    @Test
    public void startWithoutLinkHasNoDeepLink() {
        start();
        assertNull(activity.getSDKUtil().getDeepLink());
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void lifecycleReachesTheRewardedVideo() {
        start();
        controller.pause().stop().destroy();
        List<String> ad = logs(RewardedVideoAd.TAG);
        // Only the last three ad log lines are checked, since start-up may log others first.
        // setup() brought resume, then pause and destroy follow, and stop adds no line.
        assertEquals(Arrays.asList("resume", "pause", "destroy"), ad.subList(ad.size() - 3, ad.size()));
    }
}
