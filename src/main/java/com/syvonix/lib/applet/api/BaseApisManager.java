/*
 * Routes calls coming from the JavaScript layer to Android implementations. A call runs either in
 * this process through the builtin or custom api maps, or in a bound remote Service reached over a
 * Messenger. Each call's callback is stored in pendingCallbacks under its event id. Replies from
 * the service arrive on mHandler on the main looper, are reassembled if they were sent in
 * segments, and are matched back to that callback, which formats errMsg and hands the text to the
 * subclass's sendResult. The constructor binds the service, calls initApis and registers the
 * rebind receiver, and dispatchDestroy undoes all of this. Events whose send hits a dead binder
 * are queued in pendingEvents and resent when the service connects again.
 */
package com.syvonix.lib.applet.api;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.handler.ApiDispatcher;
import com.syvonix.lib.applet.jsbridge.IJSBridge;
import com.syvonix.lib.applet.jsbridge.JsBridgeImpl;
import com.syvonix.lib.applet.core.license.FinkeyValidator;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.ext.ContextKt;
import com.syvonix.lib.applet.modules.ext.Segmentation;
import com.syvonix.lib.applet.modules.log.FLog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android与Web层通信入口
 */
@SuppressWarnings("unused")
public abstract class BaseApisManager implements ServiceConnection {

    /**
     * 返回要绑定的远程Service类，由子类实现
     */
    @SuppressWarnings("rawtypes")
    protected abstract Class getServiceClass();

    private static final String TAG = "BaseApisManager";
    /**
     * Serialized events longer than this many bytes are passed to Segmentation.split with this
     * size and sent piece by piece instead of as one parcel.
     */
    private static final int SEGMENTATION_SIZE = 209715;
    /**
     * Taken from the host; it is the Context used for binding, launching activities and
     * registering the receiver.
     */
    protected final FragmentActivity activity;
    protected final Host host;
    /**
     * Passed to FinkeyValidator.verify, whose answer decides whether a custom api may override a
     * builtin api of the same name.
     */
    private final FinStoreConfig storeConfig;
    /**
     * Null means no restriction. An empty list rejects every custom api. Otherwise the api name
     * must be contained in the list. Builtin and remote calls are not checked.
     */
    private List<String> whiteList;

    /**
     * Kept only so the death recipient can be unlinked from the binder it was linked to.
     */
    private IBinder mRemoteBinder;
    /**
     * Stays null until onServiceConnected runs. While it is null, invoke fails remote calls at
     * once and dispatchActivityResult only notifies local apis.
     */
    private Messenger mSender;
    /**
     * Wraps mHandler and is set as replyTo on every outgoing message, so the service's replies are
     * handled on the main thread.
     */
    private final Messenger mMessenger;
    private final Gson gson;

    /**
     * Stored as the api half of the pair for remote calls. It is never put in either map, so
     * dispatchActivityResult treats these entries as remote ones.
     */
    private final IApi defaultApi = new EmptyApi();
    /**
     * Keyed by api name. One IApi may sit under several names, and registering a name again
     * replaces the earlier api.
     */
    private final Map<String, IApi> builtinApis = new HashMap<>();
    private final Map<String, IApi> customApis = new HashMap<>();
    /**
     * Holds event id to (api, callback) until the callback's onSuccess or onFail removes it. A
     * concurrent map lets dispatchActivityResult keep iterating while callbacks fired from the
     * loop remove their own entries; a plain HashMap would throw ConcurrentModificationException
     * there.
     */
    private final Map<String, Pair<IApi, ICallback>> pendingCallbacks = new ConcurrentHashMap<>();
    /**
     * Holds segments received per event id, each stored at its own index. It is touched only from
     * mHandler, on the main looper.
     */
    private final Map<String, byte[][]> segBufMap = new HashMap<>();

    /**
     * When the remote process dies, the recipient is unlinked from the dead binder and a fresh
     * bind is requested, so onServiceConnected will install a new sender.
     */
    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            if (mRemoteBinder != null) {
                mRemoteBinder.unlinkToDeath(deathRecipient, 0);
            }
            FLog.d(TAG, "binderDied, Binder remote service once again");
            bindRemoteService();
        }
    };

    private final List<Event> pendingEvents = new ArrayList<>();
    /**
     * Runs on the main looper, so the reassembly buffers and callbacks it uses are only touched
     * from one thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            FLog.d(TAG, "received extends api result");
            int what = msg.what;
            // A segmented reply carries the event id, status (the code to dispatch once merged),
            // size (segment count) and index of this piece.
            if (what == 21) { // 分段回传的结果
                Bundle bundle = msg.getData();
                if (bundle == null) {
                    return;
                }
                String eventId = bundle.getString("eventId");
                int proWhat = bundle.getInt("status");
                int totalSize = bundle.getInt("size");
                int index = bundle.getInt("index");
                byte[] bytes = bundle.getByteArray("segmentation");
                byte[][] segBuf = segBufMap.get(eventId);
                // The first piece of an event allocates one slot per segment. For example, size 3
                // gives new byte[3][] with slots 0, 1 and 2.
                if (segBuf == null) { // 生成二维数组
                    segBuf = new byte[totalSize][];
                    segBufMap.put(eventId, segBuf);
                }
                segBuf[index] = bytes; // 把当前索引下的数据设置进二维数组中
                // Completion is keyed to the last index, so the pieces are expected in order. The
                // final piece triggers merging of all slots.
                if (index == totalSize - 1) { // 如果已经是最后一个数组

                    Pair<IApi, ICallback> pair = pendingCallbacks.get(eventId);
                    if (pair != null && pair.second != null) {
                        ICallback cb = pair.second;
                        // The merged bytes are decoded with the default charset, re-serialized and
                        // sent through dispatchResult with the carried status, so a segmented
                        // reply ends in the same callback branches as a single message.
                        byte[] datas = Segmentation.merge(segBuf); // 合并
                        if (datas != null) {
                            FLog.d(TAG, "SEGMENTATION onSuccess");
                            try {
                                JSONObject jsonObject = new JSONObject(new String(datas));
                                Bundle bundle2 = new Bundle();
                                bundle2.putString("result", jsonObject.toString());
                                bundle2.putString("eventId", eventId);
                                dispatchResult(proWhat, bundle2);
                            } catch (Exception e) {
                                e.printStackTrace();
                                cb.onFail();
                            } catch (OutOfMemoryError e) {
                                String es = "OutOfMemoryError : " + e.getLocalizedMessage();
                                FLog.e(TAG, es);
                                JSONObject errJson = new JSONObject();
                                try {
                                    errJson.put("error", es);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                cb.onFail(errJson);
                            }
                        } else {
                            cb.onFail();
                        }

                        // Drops the reassembly buffer once the merged result has been handed off.
                        segBufMap.remove(eventId);
                    } else {
                        FLog.d(TAG, "extends api invoke result callback is null");
                    }
                }
            } else {
                // Any other code carries its whole result in this single message.
                dispatchResult(what, msg.getData());
            }
        }

        // Looks up the callback by event id. Code 16 means success, 17 failure and 18 cancel, each
        // with a result string parsed to JSON. An empty or unparsable string yields null, which
        // assembleResult turns into a bare errMsg. Codes 19 and 20 launch an Intent, and unknown
        // codes fail the call.
        private void dispatchResult(int what, Bundle bundle) {
            if (bundle == null) {
                FLog.d(TAG, "extends api invoke result data is null");
                return;
            }

            String eventId = bundle.getString("eventId");
            if (eventId == null) {
                FLog.d(TAG, "extends api invoke result event is null");
                return;
            }

            Pair<IApi, ICallback> pair = pendingCallbacks.get(eventId);

            if (pair != null && pair.second != null) {
                ICallback cb = pair.second;
                switch (what) {
                    case 17: {
                        String res = bundle.getString("result");
                        JSONObject jsonObject = null;
                        if (!TextUtils.isEmpty(res)) {
                            try {
                                jsonObject = new JSONObject(res);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        cb.onFail(jsonObject);
                        break;
                    }
                    case 16: {
                        String res = bundle.getString("result");
                        JSONObject jsonObject = null;
                        if (!TextUtils.isEmpty(res)) {
                            try {
                                jsonObject = new JSONObject(res);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        cb.onSuccess(jsonObject);
                        break;
                    }
                    case 18: {
                        String res = bundle.getString("result");
                        JSONObject jsonObject = null;
                        if (!TextUtils.isEmpty(res)) {
                            try {
                                jsonObject = new JSONObject(res);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        cb.onCancel(jsonObject);
                        break;
                    }
                    // The service sends back an Intent, and the callback launches it from the host
                    // activity.
                    case 19:
                        Intent intent1 = bundle.getParcelable("intent");
                        cb.startActivity(intent1);
                        break;
                    case 20:
                        Intent intent2 = bundle.getParcelable("intent");
                        int requestCode = bundle.getInt("requestCode");
                        cb.startActivityForResult(intent2, requestCode);
                        break;
                    default:
                        cb.onFail();
                        break;
                }
            } else {
                FLog.d(TAG, "extends api invoke result callback is null");
            }
        }
    };

    /**
     * On the rebind broadcast, work moves off the main thread onto the serial executor. A message
     * with code -1 and replyTo is sent through the current sender. A rebind is requested instead
     * when there is no sender or the send throws.
     */
    private final BroadcastReceiver rebindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvonix.lib.applet.ipc.FinAppAIDLService.Rebind".equals(action)) {
                AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field once so the null check and the send use the same
                        // Messenger even if the field is replaced meanwhile.
                        Messenger mSender = BaseApisManager.this.mSender;
                        if (mSender != null) {
                            try {
                                Message msg = Message.obtain(mHandler, -1);
                                msg.what = -1;
                                msg.replyTo = mMessenger;
                                mSender.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                FLog.e(TAG, "rebind service");
                                bindRemoteService();
                            }
                        } else {
                            FLog.e(TAG, "onReceive,bind service");
                            bindRemoteService();
                        }
                    }
                });
            }
        }
    };

    /**
     * mMessenger is built before binding because every outgoing message, including flushed ones,
     * uses it as replyTo. initApis runs after the bind request. The receiver is registered with
     * the permission from CommonKt.broadcastPermission, so only senders holding it are delivered.
     */
    public BaseApisManager(final Host host, JsBridgeImpl jsBridge, final FinStoreConfig storeConfig) {
        mMessenger = new Messenger(mHandler);
        gson = new Gson();
        this.activity = host.getActivity();
        this.host = host;
        this.storeConfig = storeConfig;
        bindRemoteService();
        initApis(jsBridge);
        ContextKt.registerReceiverCompat(this.activity, rebindReceiver, new IntentFilter("com.syvonix.lib.applet.ipc.FinAppAIDLService.Rebind"), CommonKt.broadcastPermission(this.activity), null);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        FLog.d(TAG, "remote service connected");
        mRemoteBinder = service;
        mSender = new Messenger(service);
        try {
            service.linkToDeath(deathRecipient, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        flushPendingEvents();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        FLog.d(TAG, "onServiceDisconnected:" + name);
    }

    /**
     * 初始化各个Api，由子类实现
     *
     * @param bridge js桥
     */
    abstract protected void initApis(JsBridgeImpl bridge);

    /**
     * Does nothing when the remote service is disabled. Bind errors are swallowed, so mSender
     * stays null and invoke then fails the call instead of sending.
     */
    private void bindRemoteService() {
        // With the remote service disabled nothing is bound, and dispatchDestroy skips
        // unbindService to match.
        if (host.isRemoteServiceDisabled()) {
            return;
        }
        FLog.d(TAG, "bindRemoteService");
        Intent service = new Intent(activity, getServiceClass());
        try {
            // BIND_AUTO_CREATE starts the service if needed. This is called from several recovery
            // paths, and each call binds this connection again.
            activity.bindService(service, this, Context.BIND_AUTO_CREATE);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 排队的事件全部发送给Service处理
     */
    private void flushPendingEvents() {
        // Each queued event is sent whole with code 16, whatever its size. The callback pair was
        // stored by invoke before the first send, and a send failure fails that callback. The
        // queue is cleared afterwards whether or not every send worked.
        if (!pendingEvents.isEmpty()) {
            FLog.d(TAG, "service connect, invoke pending event");
            for (Event event : pendingEvents) {
                Pair<IApi, ICallback> pair = pendingCallbacks.get(event.getId());
                Bundle bundle = new Bundle();
                bundle.putParcelable("event", event);
                Message msg = Message.obtain();
                msg.setData(bundle);
                msg.what = 16;
                msg.replyTo = mMessenger;
                try {
                    mSender.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    String str = String.format("Invoke send exception, event:%s, params:%s", event.getName(), event.getParam());
                    sendFailResult(pair.second, str);
                }
            }
            pendingEvents.clear();
        }
    }

    /**
     * Host生命周期-创建
     */
    public void dispatchCreate() {
        // Builtin apis are notified first, then custom ones. Iterating over copies keeps an api
        // that registers apis during the callback from disturbing the loop.
        for (IApi builtinApi : CollectionUtils.Companion.copyValues(builtinApis)) {
            builtinApi.onCreate();
        }
        for (IApi customApi : CollectionUtils.Companion.copyValues(customApis)) {
            customApi.onCreate();
        }
    }

    /**
     * Host生命周期-销毁
     */
    public void dispatchDestroy() {
        // Apis get onDestroy before the maps and pending callbacks are cleared. Removing handler
        // messages also cancels any segment sends still queued.
        for (IApi builtinApi : CollectionUtils.Companion.copyValues(builtinApis)) {
            builtinApi.onDestroy();
        }
        for (IApi customApi : CollectionUtils.Companion.copyValues(customApis)) {
            customApi.onDestroy();
        }
        builtinApis.clear();
        customApis.clear();
        pendingCallbacks.clear();
        mHandler.removeCallbacksAndMessages(null);
        if (!host.isRemoteServiceDisabled()) {
            activity.unbindService(this);
        }
        activity.unregisterReceiver(rebindReceiver);
    }

    /**
     * Host生命周期-暂停
     */
    public void dispatchPause() {
        for (IApi builtinApi : CollectionUtils.Companion.copyValues(builtinApis)) {
            builtinApi.onPause();
        }
        for (IApi customApi : CollectionUtils.Companion.copyValues(customApis)) {
            customApi.onPause();
        }
    }

    /**
     * Host生命周期-恢复
     */
    public void dispatchResume() {
        for (IApi builtinApi : CollectionUtils.Companion.copyValues(builtinApis)) {
            builtinApi.onResume();
        }
        for (IApi customApi : CollectionUtils.Companion.copyValues(customApis)) {
            customApi.onResume();
        }
    }

    /**
     * 分发Activity返回的结果
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        结果数据
     */
    public void dispatchActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // First forwards the result to each pending local api that is still registered, passing
        // its callback. Remote entries hold defaultApi and are skipped here. The result is then
        // sent to the service with code 18.
        for (Map.Entry<String, Pair<IApi, ICallback>> entry : pendingCallbacks.entrySet()) {
            Pair<IApi, ICallback> p = entry.getValue();
            IApi pair = p.first;
            if (pair != null && pair.apis() != null && (builtinApis.containsValue(pair) || customApis.containsValue(pair))) {
                pair.onActivityResult(requestCode, resultCode, data, p.second);
            }
        }
        // Without a sender only local apis are notified.
        if (mSender == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", requestCode);
        bundle.putInt("resultCode", resultCode);
        bundle.putParcelable("intent", data);
        Message msg = Message.obtain();
        msg.setData(bundle);
        msg.what = 18;
        msg.replyTo = mMessenger;
        try {
            mSender.send(msg);
        } catch (RemoteException e) {
            // If the service cannot be reached, every pending callback whose api is not registered
            // locally, which covers the remote calls, is failed and removed, because its result
            // can no longer arrive. A rebind follows only for DeadObjectException.
            Iterator<Map.Entry<String, Pair<IApi, ICallback>>> it = pendingCallbacks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Pair<IApi, ICallback>> entry = it.next();
                Pair<IApi, ICallback> pair = entry.getValue();
                if (pair != null) {
                    IApi a = pair.first;
                    if (!builtinApis.containsValue(a) && !customApis.containsValue(a)) {
                        ICallback cb = pair.second;
                        if (cb != null) {
                            String str = String.format("onActivityResult send exception, requestCode:%s, resultCode:%s",
                                    requestCode, resultCode);
                            sendFailResult(cb, str);
                            it.remove();
                        }
                    }
                }
            }
            if (e instanceof DeadObjectException) {
                FLog.d(TAG, "onActivityResult mSender send exception, Bind remote service once again");
                bindRemoteService();
            }
        }
    }

    /**
     * 分发新的Intent
     *
     * @param intent 新的Intent
     */
    public void dispatchNewIntent(Intent intent) {
        for (IApi builtinApi : CollectionUtils.Companion.copyValues(builtinApis)) {
            builtinApi.onNewIntent(intent);
        }
        for (IApi customApi : CollectionUtils.Companion.copyValues(customApis)) {
            customApi.onNewIntent(intent);
        }

    }

    /**
     * 从js侧调用接口，需要到android侧执行的入口
     *
     * @param event    事件
     * @param jsBridge js桥
     */
    public void invoke(Event event, final IJSBridge jsBridge) {
        // The app id is set and the callback created before any check, so every early failure
        // still reaches JavaScript through cb.
        event.setAppId(host.getAppId());
        final ICallback cb = createCallback(event, jsBridge);
        final String name = event.getName();
        if (host.isSessionInvalid()) {
            FLog.e(TAG, "invoke fail, sessionId invalid");
            final String str = String.format("Cannot invoke extends api, session invalid, event:%s, params:%s", name, event.getParam());
            sendFailResult(cb, str);
            return;
        }
        FinAppConfig config = host.getFinAppConfig();
        // Passes the store config, the finkey and whether an init verify handler exists; the
        // result decides whether a custom api overrides a builtin one.
        boolean verifyFinkey = FinkeyValidator.verify(storeConfig, config.getFinkey(), config.hasInitConfigVerifyHandler());
        final IApi builtinApi = builtinApis.get(name);
        final IApi customApi = customApis.get(name);
        // A builtin api is used unless it is missing, or finkey verification passed and a custom
        // api exists. For example, with "x" in both maps, false gives builtin and true gives
        // custom. With only a custom "x", custom runs without verification. With neither, the call
        // goes to the service.
        if (builtinApi == null || (verifyFinkey && customApi != null)) { // finkey验证通过，存在自定义 api,以自定义 api 为准
            // The url validator guards only the custom and remote paths. A rejection returns
            // "name:fail reason" from the validator's second value.
            final ApiUrlValidator urlValidator = host.getAppContext().apiChecker;
            if (urlValidator != null) {
                kotlin.Pair<Boolean, ?> pair = urlValidator.checkUrl(this.activity, name, event.getParam());
                if (!pair.getFirst()) {
                    String str = String.format("%s:fail %s", name, pair.getSecond());
                    sendFailResult(cb, str);
                    return;
                }
            }

            IApi customApi1 = customApis.get(name);
            if (customApi1 == null) {
                // The error text tells a disabled remote service apart from one that is not yet
                // connected.
                if (mSender == null) {
                    String str;
                    if (host.isRemoteServiceDisabled()) {
                        str = name + ":fail api not implemented";
                    } else {
                        str = String.format("Cannot invoke extends api, sender is null, event:%s, params:%s", name, event.getParam().toString());
                    }
                    sendFailResult(cb, str);
                    return;
                }
                // The callback is registered before sending so a reply that comes back quickly can
                // still find it.
                pendingCallbacks.put(event.getId(), Pair.create(defaultApi, cb));

                // Gson's JSON of the event, in default-charset bytes, is measured against the
                // segment limit.
                byte[] datas = gson.toJson(event).getBytes();
                FLog.d(TAG, "invoke bytes length : " + datas.length + ", SEGMENTATION_SIZE : " + SEGMENTATION_SIZE);
                if (datas.length > SEGMENTATION_SIZE) {
                    FLog.d(TAG, "invoke segmentation start");
                    // 先进行数据分段
                    final byte[][] segmentation = Segmentation.split(datas, SEGMENTATION_SIZE);

                    final int size = segmentation.length;
                    // One-element arrays let the anonymous Runnable advance its index and refer to
                    // itself.
                    final int[] index = new int[]{0};
                    final String eventId = event.getId();
                    final Runnable[] sendTask = new Runnable[1];
                    sendTask[0] = new Runnable() {

                        @Override
                        public void run() {
                            // Each run sends one piece with code 17 and reposts itself 50 ms later
                            // on the main looper. With 3 pieces, sends go out at 0, 50 and 100 ms,
                            // and the fourth run sees index 3 equal to size and stops.
                            if (index[0] < size) {
                                int i = index[0];
                                index[0] += 1;
                                Bundle bundle = new Bundle();
                                bundle.putString("eventId", eventId);
                                bundle.putInt("size", size);
                                bundle.putInt("index", i);
                                bundle.putByteArray("segmentation", segmentation[i]);
                                Message msg = Message.obtain();
                                msg.setData(bundle);
                                msg.what = 17;
                                msg.replyTo = mMessenger;
                                try {
                                    mSender.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    // A dead binder queues the event for flushing after rebinding.
                                    // Returning stops any further pieces from being sent.
                                    if (e instanceof DeadObjectException) {
                                        FLog.d(TAG, "invoke segmentation mSender send exception, Bind remote service once again");
                                        pendingEvents.add(event);
                                        bindRemoteService();
                                    } else {
                                        String str = String.format("Invoke send exception, event:%s, params:%s", name, event.getParam().toString());
                                        sendFailResult(cb, str);
                                    }
                                    return;
                                }
                                mHandler.postDelayed(this, 50);
                            } else {
                                mHandler.removeCallbacks(sendTask[0]);
                            }
                        }
                    };
                    mHandler.post(sendTask[0]);
                } else {
                    // Small payloads are parceled as a whole event with code 16, the same form
                    // flushPendingEvents resends.
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("event", event);
                    Message msg = Message.obtain();
                    msg.setData(bundle);
                    msg.what = 16;
                    msg.replyTo = mMessenger;
                    try {
                        mSender.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        if (e instanceof DeadObjectException) {
                            FLog.d(TAG, "invoke mSender send exception, Bind remote service once again");
                            pendingEvents.add(event);
                            bindRemoteService();
                        } else {
                            String str = String.format("Invoke send exception, event:%s, params:%s", name, event.getParam().toString());
                            sendFailResult(cb, str);
                        }
                    }
                }
            } else {
                // The whitelist applies only to the custom path.
                if (whiteList != null) {
                    if (whiteList.isEmpty()) {
                        String str = "custom api not in white list";
                        sendFailResult(cb, str);
                        return;
                    }

                    if (!whiteList.contains(name)) {
                        String str = "custom api not in white list";
                        sendFailResult(cb, str);
                        return;
                    }
                }
                // Registering with the custom api lets dispatchActivityResult forward activity
                // results to it.
                pendingCallbacks.put(event.getId(), Pair.create(customApi1, cb));
                // An AppletApi gets only the app-id overload. Other apis get the plain invoke, and
                // a SyncApi also gets the app-id overload with the same callback.
                if (customApi1 instanceof AppletApi) {
                    ((AppletApi) customApi1).invoke(event.getAppId(), name, event.getParam(), cb);
                } else {
                    customApi1.invoke(name, event.getParam(), cb);
                    if (customApi1 instanceof SyncApi) {
                        ((SyncApi) customApi1).invoke(event.getAppId(), name, event.getParam(), cb);
                    }
                }
            }
        } else {
            // In the builtin path, an ApiDispatcher receives the raw parameter string
            // asynchronously, and other apis follow the same overload rules as custom ones.
            pendingCallbacks.put(event.getId(), Pair.create(builtinApi, cb));
            if (builtinApi instanceof AppletApi) {
                ((AppletApi) builtinApi).invoke(event.getAppId(), name, event.getParam(), cb);
            } else if (builtinApi instanceof ApiDispatcher) {
                ApiDispatcher dispatcher = (ApiDispatcher) builtinApi;
                dispatcher.invokeAsync(name, event.getParamsStr(), cb);
            } else {
                builtinApi.invoke(name, event.getParam(), cb);
                if (builtinApi instanceof SyncApi) {
                    ((SyncApi) builtinApi).invoke(event.getAppId(), name, event.getParam(), cb);
                }
            }
        }
    }

    /**
     * 同步调用api
     *
     * @param event 事件对象
     * @return 执行结果
     */
    public String invokeSync(Event event) {
        // Follows the same built-in-versus-custom choice as invoke. It returns null when no api
        // exists, when the api is neither SyncApi nor ApiDispatcher, or when the result is null or
        // empty. The one exception is a custom api called with _sync true, which returns a "not
        // implemented" failure JSON instead.
        event.setAppId(host.getAppId());
        final String name = event.getName();
        FinAppConfig config = host.getFinAppConfig();
        boolean verifyFinkey = FinkeyValidator.verify(storeConfig, config.getFinkey(), config.hasInitConfigVerifyHandler());
        IApi builtinApi = builtinApis.get(name);
        IApi customApi = customApis.get(name);
        // Unlike invoke, builtin wins by default and custom is the fallback. For example, "x" in
        // both maps with verification false runs builtin; with only a custom "x" it runs custom.
        IApi api = builtinApi != null ? builtinApi : customApi;
        if (verifyFinkey && customApi != null) { // finkey验证通过，使用自定义 api
            api = customApi;
        }
        if (api == null) {
            return null;
        }
        if (api instanceof SyncApi || api instanceof ApiDispatcher) {
            // _sync is read before the whitelist check but is used only when the result is empty.
            boolean sync = event.getParam().optBoolean("_sync", false);
            if (api == customApi && whiteList != null) {
                if (whiteList.isEmpty()) {
                    return CallbackHandlerKt.apiFail(name, "custom api not in white list").toString();
                }

                if (!whiteList.contains(name)) {
                    return CallbackHandlerKt.apiFail(name, "custom api not in white list").toString();
                }
            }
            String r = null;
            if (api instanceof SyncApi) {
                SyncApi syncApi = ((SyncApi) api);
                // The plain overload is tried first. The app-id overload runs only when the plain
                // one returns null; an empty string does not trigger it.
                r = syncApi.invoke(name, event.getParam());
                if (r == null) {
                    r = syncApi.invoke(event.getAppId(), name, event.getParam());
                }
            } else {
                ApiDispatcher dispatcher = (ApiDispatcher) api;
                r = dispatcher.invokeSync(name, event.getParamsStr());
            }
            if (r == null || r.isEmpty()) {
                if (api == customApi && sync) {
                    return CallbackHandlerKt.apiFail(name, "api not implemented").toString();
                }
            } else {
                return r;
            }
        }
        return null;
    }

    /**
     * 设置自定义Api白名单。
     *
     * @param whiteList 白名单
     */
    public void setWhiteList(List<String> whiteList) {
        // Stores the caller's list reference, so later changes to that list take effect in later
        // checks.
        this.whiteList = whiteList;
    }


    /**
     * 返回一个ICallback  seealso{@link ICallback}
     *
     * @param event    事件
     * @param jsBridge js桥
     * @return EventCallback 回调
     */
    abstract EventCallback createCallback(Event event, IJSBridge jsBridge);

    /**
     * 发送失败事件
     *
     * @param cb  回调
     * @param msg 消息
     */
    public void sendFailResult(ICallback cb, String msg) {
        // The message becomes errMsg. The callback's assembleResult then prefixes it with
        // "name:fail" unless that prefix is already present.
        FLog.d(TAG, msg);
        JSONObject failObj = new JSONObject();
        try {
            failObj.put("errMsg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cb.onFail(failObj);
    }

    /**
     * Registers the api under each non-empty name from apis(), replacing any api already under
     * that name. A null api or a null name array is ignored.
     */
    public void addCustomApi(IApi customApi) {
        if (customApi == null) {
            return;
        }
        String[] apis = customApi.apis();
        if (apis == null) {
            return;
        }
        for (String api : apis) {
            if(!TextUtils.isEmpty(api)) {
                this.customApis.put(api, customApi);
            }
        }
    }

    /**
     * Null or empty lists are ignored, and each api is added in order, so a later one wins on a
     * shared name.
     */
    public void addCustomApis(List<IApi> customApis) {
        if (customApis == null || customApis.isEmpty()) {
            return;
        }
        for (IApi customApi : customApis) {
            addCustomApi(customApi);
        }
    }

    /**
     * Same rules as addCustomApi, but into the builtin map.
     */
    public void addBuiltinApi(IApi builtinApi) {
        if (builtinApi == null) {
            return;
        }
        String[] apis = builtinApi.apis();
        if (apis == null) {
            return;
        }
        for (String api : apis) {
            if(!TextUtils.isEmpty(api)) {
                this.builtinApis.put(api, builtinApi);
            }
        }
    }

    public void addBuiltinApis(List<IApi> builtinApis) {
        if (builtinApis == null || builtinApis.isEmpty()) {
            return;
        }
        for (IApi customApi : builtinApis) {
            addBuiltinApi(customApi);
        }
    }

    /**
     * Ties one call's event and bridge together. Every outcome first removes the pending entry,
     * and cancellation is reported as failure, so JavaScript receives only "ok" or "fail".
     */
    abstract public class EventCallback implements ICallback {
        private final Event event;
        private final IJSBridge jsBridge;

        EventCallback(Event event, IJSBridge jsBridge) {
            this.event = event;
            this.jsBridge = jsBridge;
        }

        @Override
        public void onSuccess(JSONObject obj) {
            // The entry is removed before the bridge check, so a call without a bridge is still
            // cleared from pendingCallbacks.
            pendingCallbacks.remove(event.getId());
            if (jsBridge != null) {
                String ret = assembleResult(obj, event.getName(), "ok");
                sendResult(jsBridge, event.getCallbackId(), ret);
            }
        }

        @Override
        public void onFail() {
            onFail(null);
        }

        @Override
        public void onFail(JSONObject obj) {
            pendingCallbacks.remove(event.getId());
            if (jsBridge != null) {
                String ret = assembleResult(obj, event.getName(), "fail");
                sendResult(jsBridge, event.getCallbackId(), ret);
            }
        }

        @Override
        public void onCancel() {
            onFail(null);
        }

        @Override
        public void onCancel(JSONObject obj) {
            onFail(obj);
        }

        @Override
        public Event getEvent() {
            return event;
        }

        @Override
        public void startActivity(Intent intent) {
            // Failing the call when no activity resolves the Intent avoids an
            // ActivityNotFoundException from startActivity.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                onFail();
            }
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                onFail();
            }
        }

        /**
         * Subclasses decide how the assembled JSON text is delivered to the bridge for the given
         * callback id.
         */
        abstract void sendResult(IJSBridge jsBridge, String callbackId, String ret);

        public IJSBridge getJsBridge() {
            return jsBridge;
        }

        /**
         * Edits rawJson in place when one is given. For example, with name "getLocation" and msg
         * "fail", null gives {"errMsg":"getLocation:fail"}. An errMsg of "timeout" becomes
         * "getLocation:fail timeout". An errMsg already starting with "getLocation:fail" is left
         * unchanged.
         */
        private String assembleResult(JSONObject rawJson, String apiName, String msg) {
            JSONObject json;
            if (rawJson == null) {
                json = new JSONObject();
            } else {
                json = rawJson;
            }
            try {
                if (!json.has("errMsg")) {
                    json.put("errMsg", String.format("%s:%s", apiName, msg));
                } else {
                    // A non-string errMsg is converted to text by getString before the prefix
                    // check.
                    String value = json.getString("errMsg");
                    if (!value.startsWith(apiName + ":" + msg)) {
                        json.put("errMsg", String.format("%s:%s %s", apiName, msg, value));
                    }
                }
            } catch (JSONException e) {
                FLog.e("Api", "assemble result exception!");
            }
            return json.toString();
        }

    }


}
