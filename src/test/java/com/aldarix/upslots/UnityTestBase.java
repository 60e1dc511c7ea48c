/*
 * Gives the tests one way to start the game's activity and to read back what it sent to Unity.
 * Before each test, resetBridges sets the static fields of SDKUtil, GoogleSDK and PocketSDK by
 * reflection and logs Facebook out. start() builds the activity through its full setup. unityGot()
 * then parses the UnityPlayer log, where each message holds an outer JSON with the bridge's
 * SDKType ordinal and an inner JSON with the message type and value. await() polls while running
 * the main looper, where answers such as the BillingClient's are posted.
 */
package com.aldarix.upslots;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.facebook.login.LoginManager;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts MyUnityPlayerActivity as the game does and reads what Unity gets. The bridges are
 * singletons that outlive a test in Robolectric's sandbox, so each test starts them anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestBase {
    protected ActivityController<MyUnityPlayerActivity> controller;
    protected MyUnityPlayerActivity activity;

    @Before
    public void resetBridges() throws Exception {
        setStatic(SDKUtil.class, "instance", null);
        setStatic(GoogleSDK.class, "mBillingClient", null);
        setStatic(PocketSDK.class, "curRewardedVedioId", "");
        setStatic(PocketSDK.class, "nextRewardedVedioId", "");
        // Cleared so that no test starts with a video load marked as under way.
        PocketSDK.onLoadingVideo = false;
        // USD is the currency that the tests expect Firebase to log unless a test sets another.
        PocketSDK.SetAdjustPayType("USD");
        // A test that turns auto-consume off would otherwise leave it off for the next test.
        GoogleSDK.getInstance().setIsAutoConsumeAsync(true);
        LoginManager.getInstance().logOut();
    }

    protected MyUnityPlayerActivity start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity is resumed
        // when start returns.
        controller = Robolectric.buildActivity(MyUnityPlayerActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Puts Google Play services' package on the device, where billing is meant to run.
     */
    protected static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    protected MyUnityPlayerActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * The payloads of the messages that Unity got from one bridge, of one message type.
     */
    protected static List<String> unityGot(SDKType sdk, int type) {
        List<String> values = new ArrayList<>();
        for (String message : logs(UnityPlayer.TAG)) {
            try {
                // The text before the first space is skipped and the rest is parsed; a line with
                // no space is parsed whole, since indexOf gives -1 and substring(0) keeps
                // everything.
                JSONObject outer = new JSONObject(message.substring(message.indexOf(' ') + 1));
                JSONObject inner = new JSONObject(outer.getString("value"));
                if (outer.getInt("type") == sdk.ordinal() && inner.getInt("type") == type) {
                    values.add(inner.getString("value"));
                }
            } catch (JSONException e) {
                // Any line under this tag that is not the nested JSON fails the test at once,
                // naming the line.
                throw new AssertionError(message, e);
            }
        }
        return values;
    }

    /**
     * Waits, running the main thread's tasks, until Unity has got count such messages; gives the
     * last of them.
     */
    protected static String awaitUnity(SDKType sdk, int type, int count) throws InterruptedException {
        await(() -> unityGot(sdk, type).size() >= count);
        // count is 1-based, so a count of 2 gives the second message, at index 1.
        return unityGot(sdk, type).get(count - 1);
    }

    protected static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep, so at least ten seconds of waiting, plus the time
        // spent running main-thread tasks.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more because the loop can end at its limit with the condition still false.
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // Copied first, so that log lines added by other threads during the loop cannot disturb
        // the iteration.
        for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag(tag))) {
            messages.add(item.msg);
        }
        return messages;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because the field is static; a static final field would make set
        // throw.
        field.set(null, value);
    }
}
