/*
 * Hosts a live classroom in a fragment. The config from newInstance is read in onCreate and its
 * token is decoded to fill class, user and school ids. onCreateView then hands the config to the
 * classroom container and registers for classroom events. Image uploads from the web page are
 * served by storing the page's file callback, starting a chooser that offers gallery and camera,
 * and answering the callback in onActivityResult with a file URI or null. When class ends the
 * fragment unregisters, broadcasts locally and closes its activity.
 */
package com.tencent.tcic;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.pages.TCICClassActivity;
import com.tencent.tcic.util.PathUtils;
import com.tencent.tcic.util.Utils;
import com.tencent.tcic.widgets.OnUploadSysPicListener;
import com.tencent.tcic.widgets.TCICClassroomContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TCICClassFragment extends BaseFragment implements TCICEventListener {

    public static final String TAG = "TCICClassFragment";
    public TCICClassConfig classConfig; // 上课参数
    public TCICClassroomContainer classroomContainer;

    public static final int REQUEST_CODE_CHOOSE_IMAGE = 1001;
    /**
     * Pending request from the older openFileChooser path; answered once, then cleared.
     */
    public ValueCallback<Uri> uploadCallback;
    /**
     * Pending request from onShowFileChooser; answered once, then cleared.
     */
    public ValueCallback<Uri[]> uploadCallbackAboveL;
    /**
     * File the camera is told to write to; set by showImageChooser and read in onActivityResult
     * when no gallery URI comes back.
     */
    public String photoPath;

    @Override
    public void onClassExited() {
        Logger.i(TAG, "onClassExited");
        // Unregister before finishing so no further classroom events reach this fragment.
        TCICManager.getInstance().removeTCICEventListener(this);
        // A local broadcast named "onClassExited" lets other components in this process react to
        // the class ending.
        Intent intent = new Intent("onClassExited");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(TCICInitProvider.context);
        localBroadcastManager.sendBroadcast(intent);

        finishActivity();
    }

    // 创建fragment对象
    public static TCICClassFragment newInstance(TCICClassConfig classConfig) {
        TCICClassFragment fragment = new TCICClassFragment();
        Bundle args = new Bundle();
        // This key must match the one read in onCreate.
        args.putParcelable("tcic_init_config", classConfig);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mArguments = getArguments();
        // Without arguments classConfig stays null, and onCreateView then shows an error and skips
        // container setup.
        if (mArguments == null) {
            Toast.makeText(context, context.getString(R.string.no_parameters_passed_in), Toast.LENGTH_SHORT).show();
            return;
        }
        classConfig = mArguments.getParcelable("tcic_init_config");
        if (classConfig == null) {
            Toast.makeText(context, context.getString(R.string.wrong_parameter), Toast.LENGTH_SHORT).show();
        } else {
            // Fields decoded from the token overwrite those the config was built with.
            parseToken(classConfig.getSign());
        }
    }

    // 解析token更新基本参数, token格式为a.b.signature, 取出第二段再base64解码, 解析出来的内容为Json格式{school_id, class_id, user_id...}
    private void parseToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            classConfig.setToken(token);

            String[] split = token.split("\\.");
            // Index 1 is the payload segment; for "a.b.sig" the text "b" is decoded.
            String payload = Utils.base64ToString(split[1]);
            try {
                JSONObject claims = new JSONObject(payload);
                // The opt getters return default values for missing keys, so absent ids overwrite
                // the config with those defaults rather than keeping earlier values.
                int schoolId = claims.optInt("school_id");
                int classId = claims.optInt("class_id");
                String userId = claims.optString("user_id");
                String cid = claims.optString("cid");
                String uid = claims.optString("uid");
                String scene = claims.optString("scene");
                // -1 marks a missing class_type, so the config's existing class type is kept.
                int classType = claims.optInt("class_type", -1);

                Map<String, String> customParams = new HashMap<>();
                customParams.put("cid", cid);
                customParams.put("uid", uid);

                classConfig.setClassId(classId);
                classConfig.setUserId(userId);
                classConfig.setSchoolId(schoolId);
                classConfig.setCustomParams(customParams);
                classConfig.setScene(scene);
                if (classType != -1) {
                    classConfig.setClassType(classType);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View view = inflater.inflate(R.layout.fragment_in_class_layout, container, false);

        initRootView(view);

        classroomContainer = view.findViewById(R.id.tcic_classroom_container);
        classroomContainer.setBackgroundColor(ContextCompat.getColor(TCICInitProvider.context, R.color.darker_background_color));

        // classConfig is null when onCreate found missing or bad arguments; the bare view is
        // returned without registering a listener.
        if (classConfig == null) {
            Toast.makeText(context, "传入参数错误", Toast.LENGTH_SHORT).show();
            return view;
        }
        TCICManager.getInstance().addTCICEventListener(this);

        Logger.i(TAG, "onCreateView", "launcher checkpoint [2]: " + classConfig.toString());

        classroomContainer.initContainer(getActivity(), classConfig);
        classroomContainer.setOnWebViewSysFileListener(new OnUploadSysPicListener() {

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> valueCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                Logger.i(TAG, "chooseImage", "onShowFileChooser");
                String[] permissions = null;
                // From Android 13 image reads need READ_MEDIA_IMAGES instead of
                // READ_EXTERNAL_STORAGE, so the permission asked for depends on the SDK level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions = new String[] {
                            Manifest.permission.READ_MEDIA_IMAGES
                    };
                } else {
                    permissions = new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    };
                }
                // When a permission is missing, checkPermissions only starts the system request;
                // this file request is answered with null at once, so the page must ask again
                // after the grant.
                if (checkPermissions(permissions)) {
                    uploadCallbackAboveL = valueCallback;
                    showImageChooser();
                } else {
                    Logger.i(TAG, "chooseImage", "onShowFileChooser permission not allowed");
                    uploadCallbackAboveL = valueCallback;
                    cancelFileChooser();
                }
                // True tells the WebView the app has taken over the chooser and will answer
                // valueCallback itself.
                return true;
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                Logger.i(TAG, "chooseImage", "openFileChooser");
                // This older path starts the chooser without checking permissions.
                uploadCallback = valueCallback;
                showImageChooser();
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded so the container pauses and resumes with the fragment.
        classroomContainer.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        classroomContainer.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of the chooser started in showImageChooser are handled.
        if (requestCode == REQUEST_CODE_CHOOSE_IMAGE) {
            Logger.i(TAG, "onActivityResult", "data:" + data);
            Uri result = null;
            if (null != data) {
                // A gallery pick returns its URI in data; a cancelled result yields null.
                result = getActivity().RESULT_OK == resultCode ? data.getData() : null;
            }
            // A camera capture returns no URI, so the photo is found at photoPath;
            // showImageChooser deleted that file beforehand, so only a new capture exists there.
            if (null == result && !TextUtils.isEmpty(photoPath)) {
                File cameraFile = new File(photoPath);
                if (cameraFile.exists()) {
                    result = Uri.fromFile(cameraFile);
                    // The media scanner broadcast makes the new photo visible to gallery apps.
                    getActivity().sendBroadcast(
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    Logger.i(TAG, "onActivityResult", "camera data:" + result);
                }
            }
            if (null != result) {
                String realPath = null;
                try {
                    // Resolves the URI to a file system path; failure leaves realPath null and the
                    // request is cancelled below.
                    realPath = PathUtils.getPath(getActivity(), result);
                } catch (Exception error) {
                    error.printStackTrace();
                    Logger.e(TAG, "onActivityResult", "path_error:" + error);
                }
                Logger.i(TAG, "onActivityResult", "path:" + realPath);
                if (!TextUtils.isEmpty(realPath)) {
                    // For example "/sdcard/DCIM/IMG.PNG" is lower-cased and passes on its "png"
                    // ending; any other ending cancels the request and shows a toast.
                    if (!isImageFile(realPath)) {
                        cancelFileChooser();
                        // 不支持图片格式
                        Toast.makeText(context, "不支持的图片格式!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    File file = new File(realPath);
                    if (null != file && file.exists() && file.isFile()) {
                        Uri uri = Uri.fromFile(file);
                        if (null != uri) {
                            deliverResult(uri);
                            return;
                        }
                    }
                }
            }
            // Each path that did not deliver a file ends here, so the pending callback is still
            // answered.
            cancelFileChooser();
        }
    }

    /**
     * Checks only the ending of the lower-cased path against five image suffixes.
     */
    private boolean isImageFile(String path) {
        String suffixString = path.toLowerCase();
        return suffixString.endsWith("jpg")
                || suffixString.endsWith("jpeg")
                || suffixString.endsWith("png")
                || suffixString.endsWith("gif")
                || suffixString.endsWith("bmp");
    }

    /**
     * Answers whichever callbacks are pending and clears them, so each request gets exactly one
     * answer.
     */
    private void deliverResult(Uri uri) {
        if (uploadCallbackAboveL != null) {
            uploadCallbackAboveL.onReceiveValue(new Uri[]{uri});
            uploadCallbackAboveL = null;
            Logger.i(TAG, "jsPicCallback", "mUploadCallBackAboveL uri:" + uri);
        }

        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(uri);
            uploadCallback = null;
            Logger.i(TAG, "jsPicCallback", "mUploadCallBack uri:" + uri);
        }
    }

    /**
     * Before Android M, permissions are granted at install, so this returns true. Otherwise the
     * missing permissions are requested with REQUEST_PICTURE, and false is returned without waiting
     * for the answer.
     */
    public boolean checkPermissions(String[] neededPermissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Starts from all needed permissions and drops the granted ones; for example, if the one
        // permission asked for is granted, the list ends empty and true is returned.
        List<String> needRequestList = new ArrayList<>(Arrays.asList(neededPermissions));
        for (String permission : neededPermissions) {
            if (hasPermission(permission)) {
                needRequestList.remove(permission);
            }
        }
        Logger.i(TAG, "checkPermissions", TextUtils.join(",", needRequestList));
        if (needRequestList.size() < 1) {
            return true;
        }
        String[] neededRequestPermissions = needRequestList.toArray(new String[0]);
        // The request code is TCICClassActivity.REQUEST_PICTURE, and the answer is delivered to
        // the activity's permission callback, not to onActivityResult here.
        ActivityCompat.requestPermissions(getActivity(), neededRequestPermissions, TCICClassActivity.REQUEST_PICTURE);
        return false;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Answering with null ends the page's file request with no file chosen.
     */
    private void cancelFileChooser() {
        if (uploadCallbackAboveL != null) {
            uploadCallbackAboveL.onReceiveValue(null);
            uploadCallbackAboveL = null;
        }

        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        }
    }

    private void showImageChooser() {
        // 选择图片的intent
        Intent titleIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        titleIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        // 拍照获取图片的intent
        Intent passIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        passIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Each capture goes to the same file, image/tcic_class.jpg, in the app cache.
        String directory = context.getCacheDir() + File.separator + "image";
        photoPath = directory + File.separator + "tcic_class.jpg";
        File path = new File(directory);
        File photoOutputFile = new File(photoPath);
        if (!path.exists()) {
            Logger.i(TAG, "mkdir:" + path.mkdir());
        }
        if (photoOutputFile.exists()) {
            // Deleting an earlier capture keeps onActivityResult's existence check from picking up
            // a stale photo.
            photoOutputFile.delete();
        }
        Logger.i(TAG, "fileprovider:" , getActivity().getPackageName() + ".tcicfileprovider");
        final Uri photoOutputUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoOutputUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".tcicfileprovider", photoOutputFile);
            passIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoOutputUri);
            Logger.i(TAG, "showFileChooser" , "photoOutputUri:" + photoOutputUri);
        } else {
            photoOutputUri = Uri.fromFile(photoOutputFile);
            passIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoOutputUri);
        }

        // 合并选项的intent
        Intent innerIntent = new Intent(Intent.ACTION_CHOOSER);
        innerIntent.putExtra(Intent.EXTRA_TITLE, R.string.select_image);
        innerIntent.putExtra(Intent.EXTRA_INTENT, titleIntent);
        // The camera intent is offered next to the gallery pick inside one chooser.
        innerIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{passIntent});

        startActivityForResult(innerIntent, REQUEST_CODE_CHOOSE_IMAGE);
        Logger.i(TAG, "showFileChooser" , "startActivity");
    }

    @Override
    public void onRecvCustomMessage(String message) {
        // Custom messages are only logged.
        Logger.i(TAG, "onRecvCustomMessage: " + message);
    }

    // 返回键处理
    @Override
    public boolean onBackPressed() {
        Logger.i(TAG, "onBackPressed", null);
        // The container sees the key first; the return value comes from BaseFragment.
        classroomContainer.onBackPressed();
        return super.onBackPressed();
    }
}
