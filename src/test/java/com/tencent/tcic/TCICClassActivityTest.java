/*
 * Opens TCICClassActivity through ClassroomFixture and checks what the config produces: the class
 * config parsed into TCICManager, a TCICClassFragment in R.id.fragment_container, the requested
 * orientation and the URL loaded in the page. Other tests drive the fragment's image chooser
 * through onActivityResult, the runtime permission request and its result, the path with no
 * config, and back presses once the page has finished. The manager is a shared instance, so its
 * classroomContainer and config reflect the activity opened last.
 */
package com.tencent.tcic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.tcic.pages.TCICClassActivity;
import com.tencent.tcic.widgets.TCICClassroomContainer;
import com.tencent.tcic.widgets.TCICWebViewManager;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The classroom screen opened with its config. */
@RunWith(RobolectricTestRunner.class)
public class TCICClassActivityTest {

    /**
     * Returns the fragment now in the container, or null if none was added; tests use this to tell
     * whether the class was loaded.
     */
    private static Fragment fragment(TCICClassActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void opensTheClassFromTheTokenAndExits() {
        List<String> broadcasts = new ArrayList<>();
        // Registered before open() so it catches the local onClassExited broadcast sent when the
        // fragment exits.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("onClassExited"));
        TCICClassActivity activity = ClassroomFixture.open(true, ClassroomFixture.config()).get();

        TCICClassConfig config = TCICManager.getInstance().getConfig().getClassConfig();
        assertEquals(318473, config.getClassId());
        assertEquals(7, config.getSchoolId());
        assertEquals("u1", config.getUserId());
        // customParams keeps the config's extra keys as given, here cid.
        assertEquals("c9", config.customParams.get("cid"));
        assertEquals(1, config.getClassType());
        assertTrue(fragment(activity) instanceof TCICClassFragment);
        assertEquals("class type 1 on a phone", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The class id reaches the page as a classId query parameter of the loaded URL.
        assertTrue(ClassroomFixture.page().getLastLoadedUrl().contains("classId=318473"));

        ((TCICClassFragment) fragment(activity)).onClassExited();
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so the looper is
        // idled before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onClassExited"), broadcasts);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageFileInputGetsAPictureFromTheChooser() throws Exception {
        TCICClassActivity activity = ClassroomFixture.open(true, ClassroomFixture.config()).get();
        // With READ_MEDIA_IMAGES granted, the chooser opens at once; true means the WebView
        // callback was taken and will be answered from onActivityResult.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        List<Object> answers = new ArrayList<>();
        TCICClassroomContainer container = TCICManager.getInstance().classroomContainer;
        assertTrue(container.sysFileListener.onShowFileChooser(container.webView, uris -> answers.add(uris[0]), null));
        // The chooser is started for a result, and its first initial intent is the camera capture,
        // whose output URI must carry the app's file provider authority.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.syvonix.lib.applet.tcicfileprovider",
                ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

        // An upper-case .PNG file is still accepted as a picture, while notes.txt below is not.
        File picture = new File(activity.getCacheDir(), "board.PNG");
        picture.createNewFile();
        fragment(activity).onActivityResult(TCICClassFragment.REQUEST_CODE_CHOOSE_IMAGE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        assertEquals(List.of(Uri.fromFile(picture)), answers);

        // Here answers::add stores the whole array it receives, so the null at index 1 shows that
        // a non-picture result is answered with null rather than with an empty array.
        container.sysFileListener.onShowFileChooser(container.webView, answers::add, null);
        fragment(activity).onActivityResult(TCICClassFragment.REQUEST_CODE_CHOOSE_IMAGE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "notes.txt"))));
        assertEquals("not a picture: cancelled", 2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void asksForCameraAndMicrophoneThenLoadsEvenWhenDenied() {
        // With false nothing is granted, so the activity asks for RECORD_AUDIO and then CAMERA,
        // and adds no fragment until the result comes back.
        TCICClassActivity activity = ClassroomFixture.open(false, ClassroomFixture.config()).get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, asked);
        assertNull(fragment(activity));

        // A single denial is enough for the error toast, yet the class still loads.
        activity.onRequestPermissionsResult(TCICClassActivity.REQUEST_LAUNCHER_PERMISSIONS, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.permission_error_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(fragment(activity) instanceof TCICClassFragment);
    }

    @Test
    public void withoutAConfigNoClassIsLoaded() {
        // A null config shows params_invalid and loads nothing, but the activity stays open
        // instead of finishing.
        TCICClassActivity activity = ClassroomFixture.open(true, null).get();
        assertNull(fragment(activity));
        assertEquals(activity.getString(R.string.params_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void finishedPageTakesBackPressesAndCacheUpdates() {
        TCICClassActivity activity = ClassroomFixture.open(true, ClassroomFixture.config()).get();
        // The webId becomes the function called on cache updates; once the page has finished, the
        // page keeps the back press instead of the activity closing.
        ClassroomFixture.send("os", "onPageFinished", "{\"webId\":\"onCacheUpdate\"}", null);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A completed update with 1 reaches the page as {"force":1}, and the prepared WebView of
        // TCICWebViewManager is loaded with a URL ending in /latest/?env=.
        TCICManager.getInstance().onTIWCacheUpdateResourceCompleted(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onCacheUpdate({\"force\":1})", ClassroomFixture.page().getLastEvaluatedJavascript());
        assertTrue(shadowOf(TCICWebViewManager.getInstance().prepareView).getLastLoadedUrl().endsWith("/latest/?env="));
        // After reset, the back press falls through to the activity and finishes it.
        TCICManager.getInstance().reset();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
