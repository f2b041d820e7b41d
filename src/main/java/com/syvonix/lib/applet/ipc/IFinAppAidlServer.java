/*
 * Carries calls from applet processes into the main process over Binder: a Proxy in the applet
 * process writes each call into a parcel, and the Stub in the main process reads it back and
 * invokes the implementation. Stub.asInterface picks the stub directly when caller and service
 * share a process and a Proxy otherwise. Each call is synchronous; values come back either in the
 * reply (booleans, strings, maps) or later through an AppletCallback binder passed with the
 * request. registerListener and unregisterListener carry FinAppCallback binders the other way, so
 * the main process can call back into a specific applet process.
 */
package com.syvonix.lib.applet.ipc;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.Map;
/**
 * The main process's service that applet processes call: lifecycle, host handlers, launches,
 * statistics, licence check and the process registry (implemented by {@link AppletIpcStub}).
 * Written by hand in the binder style of the generated AIDL code: codes follow method order
 * from FIRST_CALL_TRANSACTION.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public interface IFinAppAidlServer extends IInterface {
    void onInitComplete(String appId) throws RemoteException;
    boolean contact(String json) throws RemoteException;
    void onProcessCreated(FinAppProcess finAppProcess) throws RemoteException;
    boolean feedback(Bundle bundle) throws RemoteException;
    void finishRunningApplet(String appId) throws RemoteException;
    void onAppletSessionInvalid(String appId) throws RemoteException;
    Map<String, String> getWebViewCookie(String appId) throws RemoteException;
    void onClose(String appId) throws RemoteException;
    void onStop(String appId) throws RemoteException;
    boolean launchApp(String appParameter) throws RemoteException;
    void onActive(String appId) throws RemoteException;
    void onInActive(String appId) throws RemoteException;
    void onNavigationBarCloseButtonClicked(String appletId) throws RemoteException;
    void removeUsedApplet(String appId) throws RemoteException;
    void onStart(String appId) throws RemoteException;
    void onPause(String appId) throws RemoteException;
    void onResume(String appId) throws RemoteException;
    String getSessionId() throws RemoteException;
    void onLoadFailure(String appId, int errorCode, String errMsg) throws RemoteException;
    void onProcessDestroyed(FinAppProcess finAppProcess) throws RemoteException;
    Map<String, String> getInnerRegisterViews() throws RemoteException;
    void onOpen(String appId) throws RemoteException;
    void launchAppletWithParams(String type, String appId, String startParams, Map<Object, Object> extraData, boolean singleTask, boolean singleProcess, AppletCallback callback) throws RemoteException;
    void registerProcess(FinAppProcess finAppProcess) throws RemoteException;
    void updateProcess(FinAppProcess finAppProcess) throws RemoteException;
    void unregisterListener(FinAppCallback callback) throws RemoteException;
    void getPhoneNumber(AppletCallback callback) throws RemoteException;
    Map<String, Integer> getActivityTransitionAnims() throws RemoteException;
    void getUserInfo(AppletCallback callback) throws RemoteException;
    void getRegisteredMoreMenuItems(String appletId, AppletCallback callback) throws RemoteException;
    void getUserProfile(String appId, String appInfo, AppletCallback callback) throws RemoteException;
    void launchAppletWithExtras(String type, String apiServer, String appId, String startParams, String fromAppId, Map<Object, Object> extraData, boolean singleTask, boolean singleProcess, AppletCallback callback) throws RemoteException;
    void getJSSDKConfig(String params, AppletCallback callback) throws RemoteException;
    void updateAppletVersioned(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, long entriedAt, int launchDuration) throws RemoteException;
    void updateAppletBasic(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, long entriedAt) throws RemoteException;
    void updateAppletWithDetails(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, String pageId, String pagePath, long entriedAt) throws RemoteException;
    void updateAppletWithDuration(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, String pageId, String pagePath, long entriedAt, long duration) throws RemoteException;
    void updateAppletWithSize(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, String appSize, long entriedAt) throws RemoteException;
    void updateAppletId(String codeId, String appletId) throws RemoteException;
    void navigateBackApp(String appId, String url, String toAppId) throws RemoteException;
    void launchAppletWithDecryptInfo(String appId, String info, boolean singleTask, boolean singleProcess) throws RemoteException;
    void launchAppletWithQrCode(String qrCode, boolean singleTask, boolean singleProcess) throws RemoteException;
    void registerListener(FinAppCallback callback) throws RemoteException;
    void chooseAvatar(AppletCallback callback) throws RemoteException;
    void shareAppMessage(String appInfo, Bitmap bitmap, AppletCallback callback) throws RemoteException;
    void openAppletVersioned(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, long entriedAt, int launchDuration) throws RemoteException;
    void openAppletWithRange(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, long entriedAt, long xPos, String path) throws RemoteException;
    void openAppletFull(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, long entriedAt, String pageId, long viewCount, String className, String pagePath) throws RemoteException;
    void openAppletTimed(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, String appSize, long entriedAt) throws RemoteException;
    void openAppletWithTimeout(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, long entriedAt, long launchDuration, long xPos, String path) throws RemoteException;
    void openAppletBasic(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, long entriedAt) throws RemoteException;
    void openAppletWithDuration(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, String pageId, String pagePath, long entriedAt, long duration) throws RemoteException;
    void openAppletWithDetails(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, String pageId, String className, long entriedAt) throws RemoteException;
    void openAppletWithLabel(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, String eventType, String eventName, long entriedAt, String pagePath) throws RemoteException;
    void openAppletWithCustomData(String appId, String key, int sessionId, boolean isResume, String value, String source, String fromPageId, long entriedAt, String customData) throws RemoteException;
    void onRegisteredMoreMenuItemClicked(String appletId, String path, String menuItemId, String appInfo, Bitmap bitmap, AppletCallback callback) throws RemoteException;
    Map<String, String> getRegisterViews() throws RemoteException;
    void callInMainProcess(String name, String params, AppletCallback callback) throws RemoteException;
    void addPerformance(String appId, String params) throws RemoteException;
    void setAppletCallback(String apiServer, boolean isCheck, AppletCallback callback) throws RemoteException;
    void getLatestUserKey(String appInfo, AppletCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IFinAppAidlServer {
        /**
         * Interface token written at the head of every request by data() and checked by
         * enforceInterface; the Stub and Proxy read it from this one constant, and both processes
         * must agree on it for any call to succeed.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IFinAppAidlServer";

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface on the same binder
            // finds it; that is what lets asInterface hand back the stub instead of a Proxy inside
            // the main process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the stub for a local one and a new Proxy for a remote
         * one; each call with a remote binder builds another Proxy, so two wrappers for one
         * service are not equal and must be compared through asBinder().
         */
        public static IFinAppAidlServer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the binder is the stub itself and calls skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IFinAppAidlServer) {
                return (IFinAppAidlServer) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder; sending it with writeStrongBinder gives the other
            // process a reference to this object.
            return this;
        }

        /**
         * Flag-then-body encoding shared by FinAppProcess, Bundle and Bitmap arguments: null
         * becomes a single int 0, a value becomes 1 followed by its writeToParcel output, so the
         * receiver can tell null apart from an empty object.
         */
        static void writeParcelable(Parcel p, Parcelable value) {
            if (value != null) {
                p.writeInt(1);
                value.writeToParcel(p, 0);
            } else {
                p.writeInt(0);
            }
        }

        /**
         * Consumes one int and then, only if it is nonzero, the body through the given creator; a
         * 0 flag yields null, so implementations must accept a null FinAppProcess, Bundle or
         * Bitmap.
         */
        static <T> T readParcelable(Parcel p, Parcelable.Creator<T> creator) {
            return p.readInt() != 0 ? creator.createFromParcel(p) : null;
        }

        @Override
        public boolean onTransact(int code, Parcel _d, Parcel _r, int flags) throws RemoteException {
            // Descriptor queries carry no interface token, so they are answered before the switch
            // and its enforceInterface checks.
            if (code == INTERFACE_TRANSACTION) {
                _r.writeString(DESCRIPTOR);
                return true;
            }
            // Indexes 0 to 60 cover the 61 methods; a request sent as FIRST_CALL_TRANSACTION + 44
            // lands in case 44 and reaches shareAppMessage. The Proxy passes the same index to
            // call(), so renumbering one side alone routes calls to the wrong method.
            switch (code - IBinder.FIRST_CALL_TRANSACTION) {
                case 0: {
                    // Checks the token data() wrote and throws a SecurityException on mismatch
                    // before reading appId, so a caller using a different descriptor never reaches
                    // onInitComplete.
                    _d.enforceInterface(DESCRIPTOR);
                    this.onInitComplete(_d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 1: {
                    _d.enforceInterface(DESCRIPTOR);
                    // The reply is the no-exception marker followed by an int 1 or 0; the Proxy's
                    // contact reads them in that order.
                    boolean _result = this.contact(_d.readString());
                    _r.writeNoException();
                    _r.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 2: {
                    _d.enforceInterface(DESCRIPTOR);
                    // When the sender passed null the flag is 0 and onProcessCreated receives
                    // null; the same holds for every FinAppProcess argument in this switch.
                    this.onProcessCreated(readParcelable(_d, FinAppProcess.CREATOR));
                    _r.writeNoException();
                    return true;
                }
                case 3: {
                    _d.enforceInterface(DESCRIPTOR);
                    // The Bundle comes through the same flag-then-body encoding as FinAppProcess,
                    // read with the framework's Bundle.CREATOR, and the boolean result is returned
                    // as an int in the reply.
                    boolean _result = this.feedback(readParcelable(_d, Bundle.CREATOR));
                    _r.writeNoException();
                    _r.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 4: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.finishRunningApplet(_d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 5: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.onAppletSessionInvalid(_d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 6: {
                    _d.enforceInterface(DESCRIPTOR);
                    // The cookie map is written with writeMap after the marker, so each value must
                    // be a type Parcel can write; the Proxy reads it back into a HashMap.
                    Map<String, String> _result = this.getWebViewCookie(_d.readString());
                    _r.writeNoException();
                    _r.writeMap(_result);
                    return true;
                }
                case 7: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.onClose(_d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 8: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.onStop(_d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 9: {
                    _d.enforceInterface(DESCRIPTOR);
                    // launchApp returns its boolean in the reply, so the applet process blocks
                    // until the implementation decides; contrast the launchApplet methods, which
                    // return nothing and report through a callback or not at all.
                    boolean _result = this.launchApp(_d.readString());
                    _r.writeNoException();
                    _r.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 10: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.onActive(_d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 11: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.onInActive(_d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 12: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.onNavigationBarCloseButtonClicked(_d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 13: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.removeUsedApplet(_d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 14: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.onStart(_d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 15: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.onPause(_d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 16: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.onResume(_d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 17: {
                    _d.enforceInterface(DESCRIPTOR);
                    String _result = this.getSessionId();
                    _r.writeNoException();
                    _r.writeString(_result);
                    return true;
                }
                case 18: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Reads a string, an int and a string in that order; errorCode is the only
                    // non-string, so a layout mismatch here would misread the int as part of a
                    // string rather than fail cleanly.
                    this.onLoadFailure(_d.readString(), _d.readInt(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 19: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.onProcessDestroyed(readParcelable(_d, FinAppProcess.CREATOR));
                    _r.writeNoException();
                    return true;
                }
                case 20: {
                    _d.enforceInterface(DESCRIPTOR);
                    // The map goes back with writeMap; the Proxy's getInnerRegisterViews reads it
                    // with readHashMap and casts it without checking element types.
                    Map<String, String> _result = this.getInnerRegisterViews();
                    _r.writeNoException();
                    _r.writeMap(_result);
                    return true;
                }
                case 21: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.onOpen(_d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 22: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Reads type, appId and startParams, then the extra-data map using the class
                    // loader of the running implementation class, then singleTask and
                    // singleProcess as ints and finally the callback binder; this is the exact
                    // order launchAppletWithParams writes in the Proxy.
                    this.launchAppletWithParams(_d.readString(), _d.readString(), _d.readString(), _d.readHashMap(getClass().getClassLoader()), (_d.readInt() != 0), (_d.readInt() != 0), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 23: {
                    _d.enforceInterface(DESCRIPTOR);
                    // registerProcess and updateProcess share one layout, a flagged FinAppProcess
                    // and nothing else, and differ only by index, 23 against 24.
                    this.registerProcess(readParcelable(_d, FinAppProcess.CREATOR));
                    _r.writeNoException();
                    return true;
                }
                case 24: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.updateProcess(readParcelable(_d, FinAppProcess.CREATOR));
                    _r.writeNoException();
                    return true;
                }
                case 25: {
                    _d.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a binder and is wrapped again here; from another
                    // process this builds a new Proxy on each call, so an implementation pairing
                    // this with registerListener has to match listeners by asBinder(), not by
                    // object identity.
                    this.unregisterListener(FinAppCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 26: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.getPhoneNumber(AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 27: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Values in this map are Integers; writeMap tags each value with its type, so
                    // they come back as Integers in the Proxy even though readHashMap returns a
                    // raw map.
                    Map<String, Integer> _result = this.getActivityTransitionAnims();
                    _r.writeNoException();
                    _r.writeMap(_result);
                    return true;
                }
                case 28: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Like getPhoneNumber and chooseAvatar, this case carries only a callback
                    // binder, so the answer exists only through that callback and the reply holds
                    // nothing but the no-exception marker.
                    this.getUserInfo(AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 29: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.getRegisteredMoreMenuItems(_d.readString(), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 30: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.getUserProfile(_d.readString(), _d.readString(), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 31: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Reads five strings (type, apiServer, appId, startParams, fromAppId), then
                    // the extra-data map, two int flags and the callback binder; compared with
                    // case 22 it adds apiServer second and fromAppId fifth, so the two layouts are
                    // not interchangeable.
                    this.launchAppletWithExtras(_d.readString(), _d.readString(), _d.readString(), _d.readString(), _d.readString(), _d.readHashMap(getClass().getClassLoader()), (_d.readInt() != 0), (_d.readInt() != 0), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 32: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.getJSSDKConfig(_d.readString(), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 33: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Nine values in order: appletId, codeId, int sessionId, isResume as an int,
                    // fromId, source, fromPageId, long entriedAt and int launchDuration. Each read
                    // must match the width the Proxy wrote, since an int read where a long was
                    // written leaves the remaining bytes misaligned.
                    this.updateAppletVersioned(_d.readString(), _d.readString(), _d.readInt(), (_d.readInt() != 0), _d.readString(), _d.readString(), _d.readString(), _d.readLong(), _d.readInt());
                    _r.writeNoException();
                    return true;
                }
                case 34: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Same prefix as case 33 but stops after entriedAt, so updateAppletBasic
                    // carries eight values and no duration.
                    this.updateAppletBasic(_d.readString(), _d.readString(), _d.readInt(), (_d.readInt() != 0), _d.readString(), _d.readString(), _d.readString(), _d.readLong());
                    _r.writeNoException();
                    return true;
                }
                case 35: {
                    _d.enforceInterface(DESCRIPTOR);
                    // After the shared seven-value prefix come pageId and pagePath as strings and
                    // then entriedAt as a long; here entriedAt is last, unlike case 33 where it
                    // precedes the duration.
                    this.updateAppletWithDetails(_d.readString(), _d.readString(), _d.readInt(), (_d.readInt() != 0), _d.readString(), _d.readString(), _d.readString(), _d.readString(), _d.readString(), _d.readLong());
                    _r.writeNoException();
                    return true;
                }
                case 36: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Extends case 35 with a trailing long duration, so the last two reads are two
                    // longs: entriedAt and then duration.
                    this.updateAppletWithDuration(_d.readString(), _d.readString(), _d.readInt(), (_d.readInt() != 0), _d.readString(), _d.readString(), _d.readString(), _d.readString(), _d.readString(), _d.readLong(), _d.readLong());
                    _r.writeNoException();
                    return true;
                }
                case 37: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Inserts appSize as a string between fromPageId and entriedAt; appSize
                    // travels as text, not as a number.
                    this.updateAppletWithSize(_d.readString(), _d.readString(), _d.readInt(), (_d.readInt() != 0), _d.readString(), _d.readString(), _d.readString(), _d.readString(), _d.readLong());
                    _r.writeNoException();
                    return true;
                }
                case 38: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Reads codeId first and appletId second, the reverse of the
                    // appletId-then-codeId order used by the statistics methods, matching
                    // updateAppletId's own parameter order.
                    this.updateAppletId(_d.readString(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 39: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Three strings in the order appId, url, toAppId; no result or callback, so
                    // the applet process only learns of failure through an exception.
                    this.navigateBackApp(_d.readString(), _d.readString(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 40: {
                    _d.enforceInterface(DESCRIPTOR);
                    // appId and info are read as strings, then singleTask and singleProcess as
                    // ints, with no callback binder at all, unlike cases 22 and 31.
                    this.launchAppletWithDecryptInfo(_d.readString(), _d.readString(), (_d.readInt() != 0), (_d.readInt() != 0));
                    _r.writeNoException();
                    return true;
                }
                case 41: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Same trailing pair of int flags as case 40, preceded by a single qrCode
                    // string.
                    this.launchAppletWithQrCode(_d.readString(), (_d.readInt() != 0), (_d.readInt() != 0));
                    _r.writeNoException();
                    return true;
                }
                case 42: {
                    _d.enforceInterface(DESCRIPTOR);
                    // registerListener and unregisterListener (case 25) both read a single
                    // FinAppCallback binder; the listener is what the main process later uses to
                    // call into the applet process that sent it.
                    this.registerListener(FinAppCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 43: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.chooseAvatar(AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 44: {
                    _d.enforceInterface(DESCRIPTOR);
                    // The Bitmap is read with the flag-then-body encoding through Bitmap.CREATOR
                    // between the appInfo string and the callback binder; a bitmap written in full
                    // counts against the binder transaction buffer, where a very large one fails
                    // with TransactionTooLargeException.
                    this.shareAppMessage(_d.readString(), readParcelable(_d, Bitmap.CREATOR), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 45: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Uses exactly the layout of case 33, nine values ending in an int
                    // launchDuration; only the index tells the two apart.
                    this.openAppletVersioned(_d.readString(), _d.readString(), _d.readInt(), (_d.readInt() != 0), _d.readString(), _d.readString(), _d.readString(), _d.readLong(), _d.readInt());
                    _r.writeNoException();
                    return true;
                }
                case 46: {
                    _d.enforceInterface(DESCRIPTOR);
                    // After entriedAt come a long xPos and a string path, making ten values in
                    // all.
                    this.openAppletWithRange(_d.readString(), _d.readString(), _d.readInt(), (_d.readInt() != 0), _d.readString(), _d.readString(), _d.readString(), _d.readLong(), _d.readLong(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 47: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Twelve values: the seven-value prefix, then long entriedAt, string pageId,
                    // long viewCount, string className and string pagePath. Longs and strings
                    // alternate here, so a single swapped read corrupts everything after it.
                    this.openAppletFull(_d.readString(), _d.readString(), _d.readInt(), (_d.readInt() != 0), _d.readString(), _d.readString(), _d.readString(), _d.readLong(), _d.readString(), _d.readLong(), _d.readString(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 48: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Same layout as case 37: appSize as a string, then entriedAt as a long.
                    this.openAppletTimed(_d.readString(), _d.readString(), _d.readInt(), (_d.readInt() != 0), _d.readString(), _d.readString(), _d.readString(), _d.readString(), _d.readLong());
                    _r.writeNoException();
                    return true;
                }
                case 49: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Three longs in a row (entriedAt, launchDuration, xPos) then the path string;
                    // launchDuration is a long here but an int in cases 33 and 45.
                    this.openAppletWithTimeout(_d.readString(), _d.readString(), _d.readInt(), (_d.readInt() != 0), _d.readString(), _d.readString(), _d.readString(), _d.readLong(), _d.readLong(), _d.readLong(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 50: {
                    _d.enforceInterface(DESCRIPTOR);
                    // The shortest statistics layout, eight values ending in entriedAt, identical
                    // to case 34.
                    this.openAppletBasic(_d.readString(), _d.readString(), _d.readInt(), (_d.readInt() != 0), _d.readString(), _d.readString(), _d.readString(), _d.readLong());
                    _r.writeNoException();
                    return true;
                }
                case 51: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Same layout as case 36: pageId and pagePath as strings, then entriedAt and
                    // duration as longs.
                    this.openAppletWithDuration(_d.readString(), _d.readString(), _d.readInt(), (_d.readInt() != 0), _d.readString(), _d.readString(), _d.readString(), _d.readString(), _d.readString(), _d.readLong(), _d.readLong());
                    _r.writeNoException();
                    return true;
                }
                case 52: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Like case 35 but the second trailing string is passed on as className rather
                    // than pagePath.
                    this.openAppletWithDetails(_d.readString(), _d.readString(), _d.readInt(), (_d.readInt() != 0), _d.readString(), _d.readString(), _d.readString(), _d.readString(), _d.readString(), _d.readLong());
                    _r.writeNoException();
                    return true;
                }
                case 53: {
                    _d.enforceInterface(DESCRIPTOR);
                    // After the prefix come eventType and eventName as strings, then entriedAt as
                    // a long and pagePath as a final string.
                    this.openAppletWithLabel(_d.readString(), _d.readString(), _d.readInt(), (_d.readInt() != 0), _d.readString(), _d.readString(), _d.readString(), _d.readString(), _d.readString(), _d.readLong(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 54: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Reads string, string, int, int flag, three strings, a long and a string; the
                    // second and fifth values go to the parameters key and value, positions that
                    // hold codeId and fromId in the other statistics layouts.
                    this.openAppletWithCustomData(_d.readString(), _d.readString(), _d.readInt(), (_d.readInt() != 0), _d.readString(), _d.readString(), _d.readString(), _d.readLong(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 55: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Four strings (appletId, path, menuItemId, appInfo), then a flagged Bitmap,
                    // then the callback binder, which the Proxy writes last.
                    this.onRegisteredMoreMenuItemClicked(_d.readString(), _d.readString(), _d.readString(), _d.readString(), readParcelable(_d, Bitmap.CREATOR), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 56: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Same map reply as case 20, for the other set of registered views.
                    Map<String, String> _result = this.getRegisterViews();
                    _r.writeNoException();
                    _r.writeMap(_result);
                    return true;
                }
                case 57: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Generic call by name: the name and params strings pass through unchanged and
                    // the result comes back only through the callback.
                    this.callInMainProcess(_d.readString(), _d.readString(), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 58: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Two strings and no callback, so addPerformance gives the caller nothing
                    // beyond success or an exception.
                    this.addPerformance(_d.readString(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 59: {
                    _d.enforceInterface(DESCRIPTOR);
                    // apiServer string, isCheck as an int flag and the callback binder, in that
                    // order.
                    this.setAppletCallback(_d.readString(), (_d.readInt() != 0), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 60: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Last index in use; a method added after getLatestUserKey would take index 61
                    // in both this switch and its Proxy method.
                    this.getLatestUserKey(_d.readString(), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                default:
                    // Codes past 60, or below the base, go to Binder.onTransact, which handles
                    // framework transactions and returns false for unknown codes.
                    return super.onTransact(code, _d, _r, flags);
            }
        }

        private static class Proxy implements IFinAppAidlServer {
            /**
             * Binder of the main-process service; every Proxy method transacts on it and
             * asBinder() returns it so callers can compare Proxies by binder.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * The data parcel is recycled here on every path; the reply is returned for the caller
             * to read and recycle, except when transact or readException throws, in which case it
             * is recycled before the exception is rethrown. Flags 0 make the call block until the
             * main process's onTransact returns.
             */
            private Parcel call(int index, Parcel _d) throws RemoteException {
                Parcel _r = Parcel.obtain();
                try {
                    mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + index, _d, _r, 0);
                    // Turns an exception recorded in the reply by the main process into an
                    // exception thrown here; a dead service shows up as a RemoteException from
                    // transact itself.
                    _r.readException();
                    return _r;
                } catch (RemoteException | RuntimeException e) {
                    _r.recycle();
                    throw e;
                } finally {
                    // Because this always runs, callers never reuse a data parcel after passing it
                    // to call.
                    _d.recycle();
                }
            }

            /**
             * Obtains a pooled parcel and writes the interface token first, which is the value
             * enforceInterface reads on the other side.
             */
            private Parcel data() {
                Parcel _d = Parcel.obtain();
                _d.writeInterfaceToken(DESCRIPTOR);
                return _d;
            }

            @Override
            public void onInitComplete(String appId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                // With no result to read, the reply is recycled straight away; every void method
                // below follows this pattern.
                call(0, _d).recycle();
            }

            @Override
            public boolean contact(String json) throws RemoteException {
                Parcel _d = data();
                _d.writeString(json);
                Parcel _r = call(1, _d);
                try {
                    // Any nonzero int reads as true; the stub writes 1 or 0.
                    return (_r.readInt() != 0);
                } finally {
                    _r.recycle();
                }
            }

            @Override
            public void onProcessCreated(FinAppProcess finAppProcess) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, finAppProcess);
                call(2, _d).recycle();
            }

            @Override
            public boolean feedback(Bundle bundle) throws RemoteException {
                Parcel _d = data();
                // The Bundle goes through the flag-then-body encoding, so a null bundle is sent as
                // a lone 0 and reaches the implementation as null.
                writeParcelable(_d, bundle);
                Parcel _r = call(3, _d);
                try {
                    return (_r.readInt() != 0);
                } finally {
                    _r.recycle();
                }
            }

            @Override
            public void finishRunningApplet(String appId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                call(4, _d).recycle();
            }

            @Override
            public void onAppletSessionInvalid(String appId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                call(5, _d).recycle();
            }

            @Override
            public Map<String, String> getWebViewCookie(String appId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                Parcel _r = call(6, _d);
                try {
                    // Reads the reply map with this Proxy class's class loader; the result is a
                    // raw HashMap returned as Map<String, String> without checking that keys and
                    // values really are strings.
                    return _r.readHashMap(getClass().getClassLoader());
                } finally {
                    _r.recycle();
                }
            }

            @Override
            public void onClose(String appId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                call(7, _d).recycle();
            }

            @Override
            public void onStop(String appId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                call(8, _d).recycle();
            }

            @Override
            public boolean launchApp(String appParameter) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appParameter);
                Parcel _r = call(9, _d);
                try {
                    return (_r.readInt() != 0);
                } finally {
                    _r.recycle();
                }
            }

            @Override
            public void onActive(String appId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                call(10, _d).recycle();
            }

            @Override
            public void onInActive(String appId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                call(11, _d).recycle();
            }

            @Override
            public void onNavigationBarCloseButtonClicked(String appletId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                call(12, _d).recycle();
            }

            @Override
            public void removeUsedApplet(String appId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                call(13, _d).recycle();
            }

            @Override
            public void onStart(String appId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                call(14, _d).recycle();
            }

            @Override
            public void onPause(String appId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                call(15, _d).recycle();
            }

            @Override
            public void onResume(String appId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                call(16, _d).recycle();
            }

            @Override
            public String getSessionId() throws RemoteException {
                Parcel _d = data();
                Parcel _r = call(17, _d);
                try {
                    return _r.readString();
                } finally {
                    _r.recycle();
                }
            }

            @Override
            public void onLoadFailure(String appId, int errorCode, String errMsg) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                // errorCode is written between the two strings, matching the string, int, string
                // reads in case 18.
                _d.writeInt(errorCode);
                _d.writeString(errMsg);
                call(18, _d).recycle();
            }

            @Override
            public void onProcessDestroyed(FinAppProcess finAppProcess) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, finAppProcess);
                call(19, _d).recycle();
            }

            @Override
            public Map<String, String> getInnerRegisterViews() throws RemoteException {
                Parcel _d = data();
                Parcel _r = call(20, _d);
                try {
                    return _r.readHashMap(getClass().getClassLoader());
                } finally {
                    _r.recycle();
                }
            }

            @Override
            public void onOpen(String appId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                call(21, _d).recycle();
            }

            @Override
            public void launchAppletWithParams(String type, String appId, String startParams, Map<Object, Object> extraData, boolean singleTask, boolean singleProcess, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                _d.writeString(type);
                _d.writeString(appId);
                _d.writeString(startParams);
                // writeMap tags and writes each key and value, so every entry in extraData must be
                // a type Parcel can write, or the write throws before any transaction is sent.
                _d.writeMap(extraData);
                _d.writeInt(singleTask ? 1 : 0);
                _d.writeInt(singleProcess ? 1 : 0);
                // A null callback is written as a null binder instead of failing on asBinder();
                // the same guard appears on every callback argument below.
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(22, _d).recycle();
            }

            @Override
            public void registerProcess(FinAppProcess finAppProcess) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, finAppProcess);
                call(23, _d).recycle();
            }

            @Override
            public void updateProcess(FinAppProcess finAppProcess) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, finAppProcess);
                call(24, _d).recycle();
            }

            @Override
            public void unregisterListener(FinAppCallback callback) throws RemoteException {
                Parcel _d = data();
                // The same callback object sent here and to registerListener yields the same
                // binder, so the main process can pair the two calls by binder.
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(25, _d).recycle();
            }

            @Override
            public void getPhoneNumber(AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(26, _d).recycle();
            }

            @Override
            public Map<String, Integer> getActivityTransitionAnims() throws RemoteException {
                Parcel _d = data();
                Parcel _r = call(27, _d);
                try {
                    return _r.readHashMap(getClass().getClassLoader());
                } finally {
                    _r.recycle();
                }
            }

            @Override
            public void getUserInfo(AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(28, _d).recycle();
            }

            @Override
            public void getRegisteredMoreMenuItems(String appletId, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(29, _d).recycle();
            }

            @Override
            public void getUserProfile(String appId, String appInfo, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                _d.writeString(appInfo);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(30, _d).recycle();
            }

            @Override
            public void launchAppletWithExtras(String type, String apiServer, String appId, String startParams, String fromAppId, Map<Object, Object> extraData, boolean singleTask, boolean singleProcess, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                _d.writeString(type);
                _d.writeString(apiServer);
                _d.writeString(appId);
                _d.writeString(startParams);
                _d.writeString(fromAppId);
                // fromAppId is written fifth, before the map, matching the reads in case 31.
                _d.writeMap(extraData);
                _d.writeInt(singleTask ? 1 : 0);
                _d.writeInt(singleProcess ? 1 : 0);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(31, _d).recycle();
            }

            @Override
            public void getJSSDKConfig(String params, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                _d.writeString(params);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(32, _d).recycle();
            }

            @Override
            public void updateAppletVersioned(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, long entriedAt, int launchDuration) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeString(codeId);
                _d.writeInt(sessionId);
                _d.writeInt(isResume ? 1 : 0);
                _d.writeString(fromId);
                _d.writeString(source);
                _d.writeString(fromPageId);
                _d.writeLong(entriedAt);
                // launchDuration goes out as an int to match readInt in case 33; changing its
                // width on one side only would misalign the parcel.
                _d.writeInt(launchDuration);
                call(33, _d).recycle();
            }

            @Override
            public void updateAppletBasic(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, long entriedAt) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeString(codeId);
                _d.writeInt(sessionId);
                _d.writeInt(isResume ? 1 : 0);
                _d.writeString(fromId);
                _d.writeString(source);
                _d.writeString(fromPageId);
                _d.writeLong(entriedAt);
                call(34, _d).recycle();
            }

            @Override
            public void updateAppletWithDetails(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, String pageId, String pagePath, long entriedAt) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeString(codeId);
                _d.writeInt(sessionId);
                _d.writeInt(isResume ? 1 : 0);
                _d.writeString(fromId);
                _d.writeString(source);
                _d.writeString(fromPageId);
                _d.writeString(pageId);
                _d.writeString(pagePath);
                _d.writeLong(entriedAt);
                call(35, _d).recycle();
            }

            @Override
            public void updateAppletWithDuration(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, String pageId, String pagePath, long entriedAt, long duration) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeString(codeId);
                _d.writeInt(sessionId);
                _d.writeInt(isResume ? 1 : 0);
                _d.writeString(fromId);
                _d.writeString(source);
                _d.writeString(fromPageId);
                _d.writeString(pageId);
                _d.writeString(pagePath);
                _d.writeLong(entriedAt);
                _d.writeLong(duration);
                call(36, _d).recycle();
            }

            @Override
            public void updateAppletWithSize(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, String appSize, long entriedAt) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeString(codeId);
                _d.writeInt(sessionId);
                _d.writeInt(isResume ? 1 : 0);
                _d.writeString(fromId);
                _d.writeString(source);
                _d.writeString(fromPageId);
                _d.writeString(appSize);
                _d.writeLong(entriedAt);
                call(37, _d).recycle();
            }

            @Override
            public void updateAppletId(String codeId, String appletId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(codeId);
                // codeId is written before appletId, the reverse of the statistics methods, and
                // case 38 reads them in that same order.
                _d.writeString(appletId);
                call(38, _d).recycle();
            }

            @Override
            public void navigateBackApp(String appId, String url, String toAppId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                _d.writeString(url);
                _d.writeString(toAppId);
                call(39, _d).recycle();
            }

            @Override
            public void launchAppletWithDecryptInfo(String appId, String info, boolean singleTask, boolean singleProcess) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                _d.writeString(info);
                _d.writeInt(singleTask ? 1 : 0);
                _d.writeInt(singleProcess ? 1 : 0);
                call(40, _d).recycle();
            }

            @Override
            public void launchAppletWithQrCode(String qrCode, boolean singleTask, boolean singleProcess) throws RemoteException {
                Parcel _d = data();
                _d.writeString(qrCode);
                _d.writeInt(singleTask ? 1 : 0);
                _d.writeInt(singleProcess ? 1 : 0);
                call(41, _d).recycle();
            }

            @Override
            public void registerListener(FinAppCallback callback) throws RemoteException {
                Parcel _d = data();
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(42, _d).recycle();
            }

            @Override
            public void chooseAvatar(AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(43, _d).recycle();
            }

            @Override
            public void shareAppMessage(String appInfo, Bitmap bitmap, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appInfo);
                // The bitmap is flattened into the request parcel, so its size adds directly to
                // the transaction that call() sends.
                writeParcelable(_d, bitmap);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(44, _d).recycle();
            }

            @Override
            public void openAppletVersioned(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, long entriedAt, int launchDuration) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeString(codeId);
                _d.writeInt(sessionId);
                _d.writeInt(isResume ? 1 : 0);
                _d.writeString(fromId);
                _d.writeString(source);
                _d.writeString(fromPageId);
                _d.writeLong(entriedAt);
                _d.writeInt(launchDuration);
                call(45, _d).recycle();
            }

            @Override
            public void openAppletWithRange(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, long entriedAt, long xPos, String path) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeString(codeId);
                _d.writeInt(sessionId);
                _d.writeInt(isResume ? 1 : 0);
                _d.writeString(fromId);
                _d.writeString(source);
                _d.writeString(fromPageId);
                _d.writeLong(entriedAt);
                _d.writeLong(xPos);
                _d.writeString(path);
                call(46, _d).recycle();
            }

            @Override
            public void openAppletFull(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, long entriedAt, String pageId, long viewCount, String className, String pagePath) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeString(codeId);
                _d.writeInt(sessionId);
                _d.writeInt(isResume ? 1 : 0);
                _d.writeString(fromId);
                _d.writeString(source);
                _d.writeString(fromPageId);
                _d.writeLong(entriedAt);
                _d.writeString(pageId);
                // viewCount is written as a long between pageId and className, the sequence case
                // 47 reads back.
                _d.writeLong(viewCount);
                _d.writeString(className);
                _d.writeString(pagePath);
                call(47, _d).recycle();
            }

            @Override
            public void openAppletTimed(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, String appSize, long entriedAt) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeString(codeId);
                _d.writeInt(sessionId);
                _d.writeInt(isResume ? 1 : 0);
                _d.writeString(fromId);
                _d.writeString(source);
                _d.writeString(fromPageId);
                _d.writeString(appSize);
                _d.writeLong(entriedAt);
                call(48, _d).recycle();
            }

            @Override
            public void openAppletWithTimeout(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, long entriedAt, long launchDuration, long xPos, String path) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeString(codeId);
                _d.writeInt(sessionId);
                _d.writeInt(isResume ? 1 : 0);
                _d.writeString(fromId);
                _d.writeString(source);
                _d.writeString(fromPageId);
                _d.writeLong(entriedAt);
                // launchDuration is a long here, written between entriedAt and xPos, matching the
                // three consecutive readLong calls in case 49.
                _d.writeLong(launchDuration);
                _d.writeLong(xPos);
                _d.writeString(path);
                call(49, _d).recycle();
            }

            @Override
            public void openAppletBasic(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, long entriedAt) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeString(codeId);
                _d.writeInt(sessionId);
                _d.writeInt(isResume ? 1 : 0);
                _d.writeString(fromId);
                _d.writeString(source);
                _d.writeString(fromPageId);
                _d.writeLong(entriedAt);
                call(50, _d).recycle();
            }

            @Override
            public void openAppletWithDuration(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, String pageId, String pagePath, long entriedAt, long duration) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeString(codeId);
                _d.writeInt(sessionId);
                _d.writeInt(isResume ? 1 : 0);
                _d.writeString(fromId);
                _d.writeString(source);
                _d.writeString(fromPageId);
                _d.writeString(pageId);
                _d.writeString(pagePath);
                _d.writeLong(entriedAt);
                _d.writeLong(duration);
                call(51, _d).recycle();
            }

            @Override
            public void openAppletWithDetails(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, String pageId, String className, long entriedAt) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeString(codeId);
                _d.writeInt(sessionId);
                _d.writeInt(isResume ? 1 : 0);
                _d.writeString(fromId);
                _d.writeString(source);
                _d.writeString(fromPageId);
                _d.writeString(pageId);
                _d.writeString(className);
                _d.writeLong(entriedAt);
                call(52, _d).recycle();
            }

            @Override
            public void openAppletWithLabel(String appletId, String codeId, int sessionId, boolean isResume, String fromId, String source, String fromPageId, String eventType, String eventName, long entriedAt, String pagePath) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeString(codeId);
                _d.writeInt(sessionId);
                _d.writeInt(isResume ? 1 : 0);
                _d.writeString(fromId);
                _d.writeString(source);
                _d.writeString(fromPageId);
                _d.writeString(eventType);
                _d.writeString(eventName);
                _d.writeLong(entriedAt);
                _d.writeString(pagePath);
                call(53, _d).recycle();
            }

            @Override
            public void openAppletWithCustomData(String appId, String key, int sessionId, boolean isResume, String value, String source, String fromPageId, long entriedAt, String customData) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                // key and value occupy the second and fifth positions, where codeId and fromId sit
                // in the other open methods; the int session id and the flag keep their usual
                // places.
                _d.writeString(key);
                _d.writeInt(sessionId);
                _d.writeInt(isResume ? 1 : 0);
                _d.writeString(value);
                _d.writeString(source);
                _d.writeString(fromPageId);
                _d.writeLong(entriedAt);
                _d.writeString(customData);
                call(54, _d).recycle();
            }

            @Override
            public void onRegisteredMoreMenuItemClicked(String appletId, String path, String menuItemId, String appInfo, Bitmap bitmap, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appletId);
                _d.writeString(path);
                _d.writeString(menuItemId);
                _d.writeString(appInfo);
                // The bitmap comes after the four strings and before the callback binder, matching
                // the read order in case 55.
                writeParcelable(_d, bitmap);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(55, _d).recycle();
            }

            @Override
            public Map<String, String> getRegisterViews() throws RemoteException {
                Parcel _d = data();
                Parcel _r = call(56, _d);
                try {
                    // Same unchecked map read as getWebViewCookie, using this Proxy class's class
                    // loader.
                    return _r.readHashMap(getClass().getClassLoader());
                } finally {
                    _r.recycle();
                }
            }

            @Override
            public void callInMainProcess(String name, String params, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                _d.writeString(name);
                _d.writeString(params);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(57, _d).recycle();
            }

            @Override
            public void addPerformance(String appId, String params) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                _d.writeString(params);
                call(58, _d).recycle();
            }

            @Override
            public void setAppletCallback(String apiServer, boolean isCheck, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                _d.writeString(apiServer);
                // isCheck is written as an int flag between the apiServer string and the callback
                // binder, as case 59 expects.
                _d.writeInt(isCheck ? 1 : 0);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(59, _d).recycle();
            }

            @Override
            public void getLatestUserKey(String appInfo, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appInfo);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                // Index 60 is the highest in use and must stay equal to the case that calls
                // getLatestUserKey in onTransact.
                call(60, _d).recycle();
            }
        }
    }
}
