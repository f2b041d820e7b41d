/*
 * Runs a classroom session screen: it goes full-screen, reads a TCICClassConfig parcelable from
 * the launch intent, and shows it in a TCICClassFragment. onCreate loads the fragment at once if
 * microphone and camera are already granted. Otherwise the launcher permission result loads it.
 * onInstallFinish loads it again after a pending X5 install, while onProgress fills the tip text
 * of the install panel. The activity registers itself with the shared TCICManager as permission
 * controller for the video and OS managers, and as activity utilities between onStart and onStop.
 * Camera and microphone requests store callbacks in fields that onRequestPermissionsResult runs
 * when the system answers.
 */
package com.tencent.tcic.pages;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tencent.tcic.IRequestPermissionController;
import com.tencent.tcic.R;
import com.tencent.tcic.TCICClassConfig;
import com.tencent.tcic.TCICInitProvider;
import com.tencent.tcic.TCICManager;
import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.common.notch.HwNotchUtils;
import com.tencent.tcic.common.notch.RomUtils;
import com.tencent.tcic.common.notch.XiaomiNotchUtils;
import com.tencent.tcic.core.IActivityUtils;
import com.tencent.tcic.tbs.listener.TbsInstallListener;
import com.tencent.tcic.BaseFragment;
import com.tencent.tcic.TCICClassFragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TCICClassActivity extends AppCompatActivity implements TbsInstallListener, IActivityUtils, IRequestPermissionController {
    public static final String TAG = "TCICClassActivity";
    /**
     * Request codes passed to ActivityCompat.requestPermissions and startActivityForResult;
     * onRequestPermissionsResult branches on the permission ones, and REQUEST_SETTINGS only ever
     * reaches onActivityResult.
     */
    public static final int REQUEST_LAUNCHER_PERMISSIONS = 1;
    public volatile boolean initialized = false;
    public volatile boolean isBackground = false;
    /**
     * Seeded in handleIntent from the manager's install state, then set by onInstallFinish so that
     * repeated install callbacks load the fragment at most once through that path.
     */
    public boolean installFinished;
    public TCICClassConfig classConfig;

    public TextView tvTips;
    public LinearLayout layoutTbs;

    public TCICManager tcicManager;

    public static final int REQUEST_PICTURE = 2;
    public static final int REQUEST_CAMERA = 3;
    public static final int REQUEST_MICROPHONE = 4;
    public static final int REQUEST_SETTINGS = 5;

    /**
     * Each requestCameraPermission or requestMicrophonePermission call overwrites its pair before
     * the request goes out. The result handler runs one of the pair later and never clears it, so
     * only the latest request's callbacks fire.
     */
    public Runnable microphoneGrantedCallback;
    public Runnable microphoneDeniedCallback;
    public Runnable cameraGrantedCallback;
    public Runnable cameraDeniedCallback;

    private void setImmersiveFlags(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // 低于4.4的版本，隐藏虚拟导航栏
            ((AppCompatActivity) context).getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 当系统版本为4.4或4.4以上时，隐藏虚拟导航栏
            ((AppCompatActivity) context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    public long[] timestamps = null;

    private void hideStatusBar() {
        Log.i(TAG, "hideStatusBar");
        // Immersive (not sticky) flags with layout-fullscreen and layout-stable hide the status
        // bar without resizing content; onResume reapplies them every time the activity comes
        // back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void showToast(String message) {
        // Posts to the UI thread, so handleIntent and loadFragment can call it regardless of which
        // thread they run on.
        runOnUiThread(() -> Toast.makeText(TCICClassActivity.this, message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Every BaseFragment hears about the back press first. super.onBackPressed is never
        // called, so the activity closes only through this finish, and only while the shared
        // config says the page is not yet finished.
        notifyFragmentsOnBack();
        if (!TCICManager.getInstance().getConfig().isPageFinished()) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android 5.0 or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // requestWindowFeature has to run before any content is set, which is why all window
            // setup precedes super.onCreate and setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // API 28 and later lets content extend into the short-edge cutout through the platform
        // attribute. Older Huawei or Xiaomi devices with a notch use their vendor helpers. Any
        // other device keeps the default cutout handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        } else if (RomUtils.isHuawei() && HwNotchUtils.hasNotch(this)) {
            HwNotchUtils.setFullScreenWindowLayoutInDisplayCutout(getWindow());
        } else if (RomUtils.isXiaomi() && XiaomiNotchUtils.hasNotch(this)) {
            XiaomiNotchUtils.setFullScreenWindowLayoutInDisplayCutout(getWindow());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_class);
        layoutTbs = findViewById(R.id.layout_tbs);
        tvTips = findViewById(R.id.tv_tips);
        // Must follow the findViewById calls, because handleIntent may make layoutTbs visible, and
        // it must precede checkPermissions because loadFragment reads the classConfig it sets.
        handleIntent();
        // true means both permissions are held (or the API is below 23) and the class starts now.
        // false means a request with REQUEST_LAUNCHER_PERMISSIONS is already pending, and its
        // result loads the fragment instead.
        if (checkPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA})) {
            Logger.i(TAG, "onCreate", "launcher checkpoint [1.1]");
            loadFragment(classConfig);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tcicManager != null) {
            tcicManager.removeX5Listener(this);
        }
    }

    @Override
    public void onDownloadFinish() {
    }

    @Override
    public void onError(int code, String message) {

    }

    @Override
    public void onInstallFinish() {
        // Skipping a finishing activity avoids committing a fragment into it; the flag turns later
        // duplicate install callbacks into no-ops.
        if (!isFinishing() && !installFinished) {
            installFinished = true;
            layoutTbs.setVisibility(View.GONE);
            loadFragment(classConfig);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onProgress(int progress, int max) {
        if (!isFinishing()) {
            // A new locale-aware percent formatter is built per callback; it multiplies the ratio
            // by 100 and appends the percent sign itself.
            NumberFormat format = NumberFormat.getPercentInstance();
            format.setMinimumFractionDigits(2);
            if (max > 0) {
                // Example: progress=512, max=1024 gives 0.5, which the percent format with two
                // fraction digits renders as "50.00%" in an English locale. A total of zero or less
                // is ignored so no NaN or infinity is shown. Once the ratio reaches 1, the install
                // text replaces the download text.
                float percent = progress * 1.0f / max;
                String p = format.format(percent);
                if (percent < 1) {
                    tvTips.setText(getString(R.string.tbs_download, p));
                } else {
                    tvTips.setText(getString(R.string.tbs_install));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Fresh per call and shared by every branch; each branch fills it with the permissions
        // whose result is not PERMISSION_GRANTED.
        List<String> deniedList = new ArrayList<>();
        switch (requestCode) {
            case REQUEST_MICROPHONE:

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // 判断用户是否 点击了不再提醒。(检测该权限是否还可以申请)
                        boolean b = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                        if (b) {
                            showMessage(permissions[i] + " 权限未申请");
                        }
                        deniedList.add(permissions[i]);
                    }
                }

                // Any denied entry gives a toast plus the denied callback; otherwise the granted
                // callback runs. If grantResults is empty the loop adds nothing, so the granted
                // branch is taken.
                if (deniedList.size() > 0) {
                    Toast.makeText(TCICClassActivity.this, TCICInitProvider.context.getString(R.string.permission_microphone_error_tip), Toast.LENGTH_SHORT).show();
                    // 说明还有权限被拒绝
                    if (microphoneDeniedCallback != null) {
                        microphoneDeniedCallback.run();
                    }
                } else {
                    if (microphoneGrantedCallback != null) {
                        microphoneGrantedCallback.run();
                    }
                }
                // The same log text is written by the microphone, picture and camera branches;
                // only the joined denied list differs.
                Logger.i(TAG, "onRequestPermissionsResult", "onShowFileChooser deny: " + TextUtils.join(",", deniedList));
                break;
            case REQUEST_PICTURE:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // 判断用户是否 点击了不再提醒。(检测该权限是否还可以申请)
                        boolean b = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                        if (b) {
                            showMessage(permissions[i] + " 权限未申请");
                        }
                        deniedList.add(permissions[i]);
                    }
                }

                // The picture branch has no stored callbacks, so a denial only produces the toast
                // and the log line.
                if (deniedList.size() > 0) {
                    Toast.makeText(TCICClassActivity.this, TCICInitProvider.context.getString(R.string.permission_picture_error_tip), Toast.LENGTH_SHORT).show();
                }
                Logger.i(TAG, "onRequestPermissionsResult", "onShowFileChooser deny: " + TextUtils.join(",", deniedList));
                break;
            case REQUEST_CAMERA:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // 判断用户是否 点击了不再提醒。(检测该权限是否还可以申请)
                        boolean b = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                        if (b) {
                            showMessage(permissions[i] + " 权限未申请");
                        }
                        deniedList.add(permissions[i]);
                    }
                }

                // Same decision as the microphone branch, using the camera pair set by
                // requestCameraPermission.
                if (deniedList.size() > 0) {
                    Toast.makeText(TCICClassActivity.this, TCICInitProvider.context.getString(R.string.permission_camera_error_tip), Toast.LENGTH_SHORT).show();
                    // 说明还有权限被拒绝
                    if (cameraDeniedCallback != null) {
                        cameraDeniedCallback.run();
                    }
                } else {
                    if (cameraGrantedCallback != null) {
                        cameraGrantedCallback.run();
                    }
                }
                Logger.i(TAG, "onRequestPermissionsResult", "onShowFileChooser deny: " + TextUtils.join(",", deniedList));
                break;
            case REQUEST_LAUNCHER_PERMISSIONS:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // 判断用户是否 点击了不再提醒。(检测该权限是否还可以申请)
                        boolean b = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                        if (b) {
                            showMessage(permissions[i] + TCICInitProvider.context.getString(R.string.permission_not_applied));
                        }
                        // A denied READ_PHONE_STATE may still trigger the rationale message above
                        // but is left out of the list, so it alone never causes the error toast.
                        if (!permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                            deniedList.add(permissions[i]);
                        }
                    }
                }
                if (deniedList.size() > 0) {
                    Toast.makeText(TCICClassActivity.this, TCICInitProvider.context.getString(R.string.permission_error_tip), Toast.LENGTH_LONG).show();
                }
                Logger.i(TAG, "onRequestPermissionsResult", "launcher checkpoint [1.2] deny: " + TextUtils.join(",", deniedList));
                // The fragment is loaded whatever the outcome. Example: RECORD_AUDIO denied and
                // CAMERA granted shows the long error toast, hides the install panel, and the
                // class still starts.
                layoutTbs.setVisibility(View.GONE);
                loadFragment(classConfig);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideStatusBar();
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The field logged here is not updated by updateBackgroundState, which writes only to the
        // manager and its video manager.
        Logger.i(TAG, "onStart", "" + isBackground);
        updateBackgroundState(false);
        // Registered on start and cleared in onStop before super.onStop, so the manager holds this
        // activity only while it is visible.
        TCICManager.getInstance().setActivityUtils(this);
    }

    @Override
    public void onStop() {
        Logger.i(TAG, "onStop", "" + isBackground);
        updateBackgroundState(true);
        TCICManager.getInstance().setActivityUtils(null);
        super.onStop();
    }

    @Override
    public void openSystemSetting(Runnable grantedCallback, Runnable deniedCallback) {
        try {
            // Opens this app's details page in system settings; the result returns with
            // REQUEST_SETTINGS to onActivityResult, which only forwards it to super.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, REQUEST_SETTINGS);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void requestCameraPermission(Runnable grantedCallback, Runnable deniedCallback) {
        // Callbacks must be stored before the request, because the answer arrives asynchronously
        // in onRequestPermissionsResult under REQUEST_CAMERA.
        this.cameraGrantedCallback = grantedCallback;
        this.cameraDeniedCallback = deniedCallback;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void requestMicrophonePermission(Runnable grantedCallback, Runnable deniedCallback) {
        this.microphoneGrantedCallback = grantedCallback;
        this.microphoneDeniedCallback = deniedCallback;
        // Same pattern as the camera request, answered under REQUEST_MICROPHONE.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
    }

    @Override
    public void rotateDevice(int ori) {
        Logger.i(TAG, "rotateDevice", "rotate: " + ori);
        // ori is passed straight to setRequestedOrientation; loadFragment supplies ActivityInfo
        // portrait or landscape constants.
        setRequestedOrientation(ori);
    }

    /**
     * 通知所有Fragment按下返回键
     */
    private void notifyFragmentsOnBack() {
        // Fragments that are not BaseFragment subclasses are skipped and receive no back
        // notification.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onBackPressed();
            }
        }
    }

    private boolean hasPermission(String perm) {
        return ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
    }

    private void updateBackgroundState(boolean isBackground) {
        // Both the manager-wide flag and the video manager's flag are set together so the two
        // never disagree.
        TCICManager.getInstance().setBackground(isBackground);
        TCICManager.getInstance().getVideoManager().setBackground(isBackground);
    }

    private void handleIntent() {
        Intent intent = null;
        // A null or unreadable intent returns early, leaving classConfig null; loadFragment then
        // shows the params_invalid toast and stops.
        try {
            intent = getIntent();
        } catch (Exception e) {
            Logger.e(TAG, "handleIntent", null, -2, "exception on getIntent", e);
        }
        if (intent == null) {
            Logger.e(TAG, "handleIntent", null, -2, "intent or intent.getData() is null");
            return;
        }
        classConfig = parseConfigFromIntent(intent);
        if (classConfig == null) {
            showToast(TCICInitProvider.context.getString(R.string.params_invalid));
            return;
        }
        tcicManager = TCICManager.getInstance();
        tcicManager.getVideoManager().setPermissionController(this);
        tcicManager.getOsManager().setPermissionController(this);

        // The install panel and listener are used only when the install has not succeeded and the
        // static method is off. In every other case no install callbacks are expected. onDestroy
        // removes the listener.
        installFinished = tcicManager.isX5InstallSuccess();
        boolean static_method = tcicManager.isX5StaticMethod();
        if (!installFinished && !static_method) {
            layoutTbs.setVisibility(View.VISIBLE);
            tcicManager.addX5Listener(this);
        }
        Logger.i(TAG, "handleIntent", "portrait: " + classConfig.isPreferPortrait());
    }

    private TCICClassConfig parseConfigFromIntent(Intent intent) {
        if (intent == null) {
            Logger.e(TAG, "getUserInfoFromIntent", null, -2, "intent or intent.getData() is null");
            return null;
        }
        Bundle bundle = null;
        try {
            bundle = intent.getExtras();
        } catch (Exception e) {
            Logger.e(TAG, "getUserInfoFromIntent", intent.toString(), -2, "exception on intent.getExtras", e);
        }
        if (bundle == null) {
            return null;
        }
        TCICClassConfig config = null;
        try {
            // The config must be stored under the key tcic_init_config; an unparcelling exception
            // is logged and null is returned.
            config = bundle.getParcelable("tcic_init_config");
        } catch (Exception e) {
            Logger.e(TAG, "getUserInfoFromIntent", intent.toString(), -2, "exception on get data from bundle", e);
        }
        // The value logged after the intent is the manager's current config, not the one just
        // parsed.
        Logger.i(TAG, "getUserInfoFromIntent", intent.toString(), TCICManager.getInstance().getConfig().toString());
        return config;
    }

    private void loadFragment(TCICClassConfig config) {
        if (config == null) {
            showToast(TCICInitProvider.context.getString(R.string.params_invalid));
            return;
        }
        // The config is stored in the shared manager before the fragment is created, so other
        // components can read it through TCICManager.
        TCICManager.getInstance().getConfig().setClassConfig(config);
        Logger.i(TAG, "loadFragment", config.toString());
        TCICClassFragment fragment = TCICClassFragment.newInstance(config);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        // Runs the transaction synchronously and tolerates a saved instance state, since this can
        // be called from permission or install callbacks; replace means a second call swaps in a
        // fresh fragment.
        ft.commitNowAllowingStateLoss();
        // Example: preferPortrait false, classType 1, deviceType phone gives portrait. The same
        // class on any other device type gives landscape. preferPortrait true always gives
        // portrait.
        if (config.isPreferPortrait() || (config.getClassType() == 1 && TCICInitProvider.deviceType.equals("phone"))) {
            rotateDevice(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            rotateDevice(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public boolean checkPermissions(String[] permissions) {
        // Below API 23 permissions are granted at install time, so there is nothing to request.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }
        // Starts from every requested permission and removes the held ones. Example: RECORD_AUDIO
        // held and CAMERA not gives a request for CAMERA alone and a return value of false.
        List<String> deniedPermissions = new ArrayList<>(Arrays.asList(permissions));
        for (String perm : permissions) {
            if (hasPermission(perm)) {
                deniedPermissions.remove(perm);
            }
        }
        Logger.i(TAG, "checkPermissions", TextUtils.join(",", deniedPermissions));
        if (deniedPermissions.size() < 1) {
            return true;
        } else {
            String[] permission = deniedPermissions.toArray(new String[0]);
            ActivityCompat.requestPermissions(this, permission, REQUEST_LAUNCHER_PERMISSIONS);
        }
        return false;
    }

    public void showMessage(String msg) {
        // The one-argument form always passes false for longtime.
        showMessage(msg, false);
    }

    public void showMessage(final String msg, boolean longtime) {
        // The toast is built inside runOnUiThread, so callers do not have to be on the main
        // thread.
        runOnUiThread(() -> {
            if (longtime) {
                Toast.makeText(TCICClassActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
