package com.aldarix.upslots;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.MobileAds;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.junit.Test;

/**
 * Takes Unity's part: starts the game's activity with a deep link, makes the game's first calls
 * and prints what Unity gets. Run by name: mvn -q test -Dtest=UnityHostExample
 */
public class UnityHostExample extends UnityTestBase {

    @Test
    public void playTheGamesFirstCalls() throws Exception {
        GameServer server = new GameServer();
        String notifyUrl = server.start();
        // Play services must be present before the activity starts, or billing is skipped.
        installPlayServices();

        start(new Intent(Intent.ACTION_VIEW, Uri.parse("upslots://open/lobby?room=7&from=mail")));
        System.out.println("getDeepLink(): " + activity.getSDKUtil().getDeepLink());
        System.out.println("getIMEI(): " + activity.getSDKUtil().getIMEI());

        activity.getGoogleSDK().init("player-1", notifyUrl, "{\"coins_1\":{\"money\":0.99},\"coins_5\":{\"money\":4.99}}");
        // Count 2 waits for both query answers: in-app, then subscriptions.
        awaitUnity(SDKType.Google, GoogleSDK.GoogleSDKMessageType.QueryFinished.ordinal(), 2);

        MobileAds.getRewardedVideoAdInstance(activity).setReward("coins", 50);
        PocketSDK.PlayRewardedVedio();
        // The fourth action is the reload after the sequence load, open and close.
        awaitUnity(SDKType.Pocket, PocketSDK.PocketSDKMessageType.COMMON_ACTION.ordinal(), 4);

        for (String message : logs(UnityPlayer.TAG)) {
            System.out.println("Unity got: " + message);
        }
        server.stop();
    }
}
