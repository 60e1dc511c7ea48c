/*
 * Exercises the device-facing calls of MyUnityPlayerActivity and its SDKUtil: streaming assets,
 * the overlay permission screen, the clipboard, the device id, photo capture and crop, APK install
 * and the loading spinner. Each test starts the activity through UnityTestBase.start() and calls
 * the bridge as Unity would. It then reads the outcome from Robolectric's shadows (started
 * activities, system services, file permissions, main-looper time) or from unityGot(), which
 * parses the messages logged under UnityPlayer's tag. The photo tests follow the request-code
 * chain: the camera (0) or the gallery (1) leads to a crop (2), and a successful crop with an
 * existing output file is what reaches Unity.
 */
package com.aldarix.upslots;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWifiInfo;

public class DeviceTest extends UnityTestBase {

    @Test
    public void streamingAssetsAreReadAndFound() {
        start();
        // The assets must hold reels.txt with exactly these bytes, and a missing asset yields null
        // rather than an empty array.
        assertArrayEquals("reel data".getBytes(), activity.readStreamingAssets("reels.txt"));
        assertNull(activity.readStreamingAssets("missing.txt"));
        assertTrue(activity.isExistStreamingAsset("reels.txt"));
        // Paths may name a subfolder, so the lookup must resolve nested assets, and a missing file
        // in an existing folder still gives false.
        assertTrue(activity.isExistStreamingAsset("sub/paytable.txt"));
        assertFalse(activity.isExistStreamingAsset("sub/missing.txt"));
    }

    @Test
    public void alertWindowPermissionOpensTheOverlayScreen() {
        start().requestAlertWindowPermission();
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.intent.getAction());
        // The screen is aimed at this app's own package through a package: URI, and 100 is the
        // request code that its result comes back with.
        assertEquals(Uri.parse("package:com.aldarix.upslots"), screen.intent.getData());
        assertEquals(100, screen.requestCode);
    }

    @Test
    public void clipboardGivesBackPlainTextOnly() {
        SDKUtil util = start().getSDKUtil();
        // An empty clipboard gives the empty string, not null.
        assertEquals("", util.getClipboard());
        util.setClipboard("invite-42");
        assertEquals("invite-42", util.getClipboard());
        // A clip whose only item is a URI of type image/png counts as having no text, so the
        // getter again gives the empty string.
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(
                new ClipData("photo", new String[]{"image/png"}, new ClipData.Item(Uri.parse("content://photos/1"))));
        assertEquals("", util.getClipboard());
    }

    @Test
    public void deviceIdIsTheMacAddressOrTheModel() {
        SDKUtil util = start().getSDKUtil();
        // the machine's own wlan0 comes first where it has one
        String fromFile = util.getMacAddress();
        WifiManager wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setConnectionInfo(info);
        // On a host without wlan0, the shadowed MAC gives "Android-aa:bb:cc:dd:ee:ff".
        assertEquals("Android-" + (fromFile != null ? fromFile : "aa:bb:cc:dd:ee:ff"), util.getIMEI());
        // With the MAC cleared, the id falls back to the device model after the same Android-
        // prefix.
        shadowOf(info).setMacAddress(null);
        assertEquals("Android-" + (fromFile != null ? fromFile : Build.MODEL), util.getIMEI());
    }

    @Test
    public void cameraPhotoIsCroppedAndSentToUnity() throws Exception {
        // The target lies in a photos subfolder that does not exist yet, and the camera is told to
        // write to a sibling file named with .temp added.
        File photo = new File(start().getFilesDir(), "photos/head.png");
        File temp = new File(photo.getPath() + ".temp");
        activity.getSDKUtil().getPhoto(TakePhotoType.Camera.ordinal(), photo.getPath());
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The request codes are 0 for the camera, 1 for the gallery (next test) and 2 for the
        // crop.
        assertEquals(0, camera.requestCode);
        assertEquals(Uri.fromFile(temp), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // A cancelled camera result starts nothing further.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // No camera runs under Robolectric, so the test creates the temp file that the camera
        // would have written before it answers OK.
        photo.getParentFile().mkdirs();
        assertTrue(temp.createNewFile());
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(2, crop.requestCode);
        // The crop reads the temp file and writes to the requested photo path.
        assertEquals(Uri.fromFile(temp), crop.intent.getData());
        assertEquals(Uri.fromFile(photo), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // A crop answered OK while the photo file is still missing sends Unity nothing; the same
        // answer sends the absolute path only after the file exists.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertTrue(unityGot(SDKType.Util, UtilMessageType.GET_PHOTO_RESP.ordinal()).isEmpty());
        assertTrue(photo.createNewFile());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList(photo.getAbsolutePath()),
                unityGot(SDKType.Util, UtilMessageType.GET_PHOTO_RESP.ordinal()));
    }

    @Test
    public void galleryPhotoGoesToTheCrop() {
        File photo = new File(start().getFilesDir(), "head.png");
        activity.getSDKUtil().getPhoto(TakePhotoType.Photo.ordinal(), photo.getPath());
        IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(1, gallery.requestCode);

        // A gallery answer without data starts no crop; one with a picked URI crops that URI
        // directly, with no temp file.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        assertEquals(2, crop.requestCode);
    }

    @Test
    public void installApkMakesItReadableAndOpensTheInstaller() throws Exception {
        File apk = new File(start().getFilesDir(), "update.apk");
        // Two bytes are enough, since the test checks only the permissions and the intent, not the
        // archive.
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        // With owner-only permissions, only installAPK can have added the read access for others
        // that is checked below.
        Files.setPosixFilePermissions(apk.toPath(), PosixFilePermissions.fromString("rw-------"));
        activity.getSDKUtil().installAPK(apk.getPath());
        assertTrue(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_READ));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The flag is tested with a bit mask because other flags may be set as well.
        assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void spinnerShowsTurnsHidesAndComesBack() throws Exception {
        SDKUtil util = start().getSDKUtil();
        // StartLoading adds an ImageView to the content frame, and spinners() counts the
        // ImageViews there, so a second spinner would show up as a duplicate.
        util.StartLoading();
        List<ImageView> spinners = spinners();
        assertEquals(1, spinners.size());
        ImageView spinner = spinners.get(0);
        assertEquals(R.drawable.loading, shadowOf(spinner.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Advancing the main looper by 750 ms runs the spinner's animation steps, which must have
        // turned it by some positive angle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertTrue(spinner.getRotation() > 0);
        // a view that the game adds later goes under the spinner, and the window is laid out anew
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(new TextView(activity));
        shadowOf(Looper.getMainLooper()).idle();
        // The test lets 600 ms of real time and then 100 ms of looper time pass before it checks
        // that the spinner is the top child again and that no layout request is pending.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(spinner, content.getChildAt(content.getChildCount() - 1));
        assertFalse(content.isLayoutRequested());

        // StopLoading hides the spinner with GONE rather than removing it, and the next
        // StartLoading reuses that same view instead of adding another.
        util.StopLoading();
        assertEquals(View.GONE, spinner.getVisibility());
        util.StartLoading();
        assertEquals(Collections.singletonList(spinner), spinners());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        util.StopLoading();
    }

    /**
     * Collects every ImageView directly in the content frame; the tests treat each one as a
     * spinner, so this relies on nothing else adding an ImageView there.
     */
    private List<ImageView> spinners() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<ImageView> found = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ImageView) {
                found.add((ImageView) content.getChildAt(i));
            }
        }
        return found;
    }
}
