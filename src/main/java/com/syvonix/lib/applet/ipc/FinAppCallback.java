/*
 * Carries calls from the main process into one applet process over Binder, pairing a Stub that
 * receives transactions with a Proxy that sends them. Stub.asInterface turns a raw IBinder into
 * the stub itself when it lives in the same process, and into a Proxy otherwise. Each Proxy method
 * writes the interface token and its arguments into a pooled parcel, transacts synchronously,
 * checks the reply for a remote exception and reads any result. onTransact maps the code back to a
 * method, checks the token, reads the arguments in the same order and writes a no-exception marker
 * before the result. Slow answers return through callback binders passed as arguments.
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
 * What an applet process registers with the main process's service: its identity (process id,
 * appId, applet info) and the calls the main process makes into the running applet.
 * Written by hand in the binder style of the generated AIDL code: codes follow method order
 * from FIRST_CALL_TRANSACTION.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public interface FinAppCallback extends IInterface {
    int getProcessId() throws RemoteException;
    String getAppId() throws RemoteException;
    String getAppInfo() throws RemoteException;
    boolean isAppletRunning(String appId) throws RemoteException;
    void killDuplicateApplet(FinAppProcess p) throws RemoteException;
    void killAppletProcess() throws RemoteException;
    void getPerformanceList(AppletCallback callback) throws RemoteException;
    void syncProcess() throws RemoteException;
    void updateUserInfo(String userId, String channel, String phone, String memberUserId) throws RemoteException;
    void moveTaskToFront(FinAppProcess p, String backAppId, String data) throws RemoteException;
    void closeApplet(FinAppProcess p) throws RemoteException;
    void reportEvent(FinAppProcess p, String event, String params) throws RemoteException;
    void tracePerformance(String event, String params) throws RemoteException;
    void callInAppletProcess(FinAppProcess p, String name, String params, AppletCallback callback) throws RemoteException;
    void getCurrentWebViewUrl(FinAppProcess p, AppletCallback callback) throws RemoteException;
    void sendToServiceJsBridge(FinAppProcess p, String event, String params, int viewId, AppletCallback callback) throws RemoteException;
    void sendToWebJsBridge(FinAppProcess p, String event, String params, int viewId, AppletCallback callback) throws RemoteException;
    void executeJavaScript(FinAppProcess p, String script, AppletCallback callback) throws RemoteException;
    void capturePicture(FinAppProcess p, boolean wholePage, CaptureCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements FinAppCallback {
        /**
         * Interface token shared by Stub and Proxy: data() writes it at the head of every request
         * and enforceInterface checks it on arrival, so both processes must hold the same string
         * or every call fails before its arguments are read.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.FinAppCallback";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on this same
            // binder returns it; without this, asInterface would wrap even a local stub in a Proxy
            // and every in-process call would go through parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the stub itself for a local binder, and a fresh Proxy
         * for a remote one, so two calls with the same remote binder give two distinct Proxy
         * objects; identity must be compared through asBinder(), not the wrapper.
         */
        public static FinAppCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the binder is the stub itself and calls skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof FinAppCallback) {
                return (FinAppCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // A local stub is its own binder, so writeStrongBinder(callback.asBinder()) on a stub
            // hands the receiving side a reference to this very object.
            return this;
        }

        /**
         * Writes a presence flag before the body so that null can cross the process boundary: a
         * null FinAppProcess becomes the single int 0, a non-null one becomes 1 followed by
         * whatever its writeToParcel emits.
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
         * Reads the flag written by writeParcelable and only calls the creator when it is nonzero,
         * so a 0 flag yields null and consumes just one int; it must be called exactly where the
         * sender wrote the flag or every later read shifts.
         */
        static <T> T readParcelable(Parcel p, Parcelable.Creator<T> creator) {
            return p.readInt() != 0 ? creator.createFromParcel(p) : null;
        }

        @Override
        public boolean onTransact(int code, Parcel _d, Parcel _r, int flags) throws RemoteException {
            // Answered before the token check because a descriptor query carries no token; the
            // reply is just the descriptor string.
            if (code == INTERFACE_TRANSACTION) {
                _r.writeString(DESCRIPTOR);
                return true;
            }
            // Subtracting the base turns the code back into a method index: capturePicture is sent
            // as FIRST_CALL_TRANSACTION + 18 and lands in case 18. Proxy indexes, these cases and
            // the method order must stay in step, since inserting a method shifts every later
            // index.
            switch (code - IBinder.FIRST_CALL_TRANSACTION) {
                case 0: {
                    // Reads the token data() wrote and throws a SecurityException on a mismatch,
                    // before any argument is consumed.
                    _d.enforceInterface(DESCRIPTOR);
                    int _result = this.getProcessId();
                    // The no-exception marker must precede the result because the Proxy calls
                    // readException first and only then reads the int.
                    _r.writeNoException();
                    _r.writeInt(_result);
                    return true;
                }
                case 1: {
                    _d.enforceInterface(DESCRIPTOR);
                    String _result = this.getAppId();
                    _r.writeNoException();
                    _r.writeString(_result);
                    return true;
                }
                case 2: {
                    _d.enforceInterface(DESCRIPTOR);
                    String _result = this.getAppInfo();
                    _r.writeNoException();
                    _r.writeString(_result);
                    return true;
                }
                case 3: {
                    _d.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isAppletRunning(_d.readString());
                    _r.writeNoException();
                    // Booleans travel as an int, 1 or 0; the Proxy treats any nonzero value as
                    // true.
                    _r.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 4: {
                    _d.enforceInterface(DESCRIPTOR);
                    // A 0 presence flag reaches the implementation as a null FinAppProcess, so
                    // implementations receive null whenever the caller passed null.
                    this.killDuplicateApplet(readParcelable(_d, FinAppProcess.CREATOR));
                    _r.writeNoException();
                    return true;
                }
                case 5: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.killAppletProcess();
                    _r.writeNoException();
                    return true;
                }
                case 6: {
                    _d.enforceInterface(DESCRIPTOR);
                    // The callback binder is unwrapped and the method returns at once; whatever
                    // result the implementation produces must be delivered through that callback,
                    // possibly after this transaction has finished.
                    this.getPerformanceList(AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 7: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.syncProcess();
                    _r.writeNoException();
                    return true;
                }
                case 8: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Arguments are evaluated left to right, so the four strings are read in the
                    // order userId, channel, phone, memberUserId that the Proxy writes; since all
                    // four are strings, reordering one side would swap values without any error.
                    this.updateUserInfo(_d.readString(), _d.readString(), _d.readString(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 9: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.moveTaskToFront(readParcelable(_d, FinAppProcess.CREATOR), _d.readString(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 10: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.closeApplet(readParcelable(_d, FinAppProcess.CREATOR));
                    _r.writeNoException();
                    return true;
                }
                case 11: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.reportEvent(readParcelable(_d, FinAppProcess.CREATOR), _d.readString(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 12: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.tracePerformance(_d.readString(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 13: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.callInAppletProcess(readParcelable(_d, FinAppProcess.CREATOR), _d.readString(), _d.readString(), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 14: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.getCurrentWebViewUrl(readParcelable(_d, FinAppProcess.CREATOR), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 15: {
                    _d.enforceInterface(DESCRIPTOR);
                    // Reads, in order: presence flag and FinAppProcess, event, params, the int
                    // viewId and then the callback binder, mirroring sendToServiceJsBridge in the
                    // Proxy; case 16 uses the identical layout.
                    this.sendToServiceJsBridge(readParcelable(_d, FinAppProcess.CREATOR), _d.readString(), _d.readString(), _d.readInt(), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 16: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.sendToWebJsBridge(readParcelable(_d, FinAppProcess.CREATOR), _d.readString(), _d.readString(), _d.readInt(), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 17: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.executeJavaScript(readParcelable(_d, FinAppProcess.CREATOR), _d.readString(), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 18: {
                    _d.enforceInterface(DESCRIPTOR);
                    // wholePage arrives as an int flag and is turned back into a boolean before
                    // the CaptureCallback binder, which is the last item written.
                    this.capturePicture(readParcelable(_d, FinAppProcess.CREATOR), (_d.readInt() != 0), CaptureCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                default:
                    // Codes outside 0..18 go to Binder.onTransact, which handles the framework's
                    // own transactions and returns false for anything it does not know.
                    return super.onTransact(code, _d, _r, flags);
            }
        }

        private static class Proxy implements FinAppCallback {
            /**
             * The remote binder every call transacts on; it is also what asBinder() hands out, so
             * the Proxy itself is never sent across.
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
             * Ownership rule: the data parcel is always recycled here, and the reply is returned
             * to the caller, who must recycle it, unless the transaction or readException throws,
             * in which case it is recycled before rethrowing. Flags 0 make the call blocking until
             * the remote onTransact returns.
             */
            private Parcel call(int index, Parcel _d) throws RemoteException {
                Parcel _r = Parcel.obtain();
                try {
                    mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + index, _d, _r, 0);
                    // Rethrows any exception the remote side recorded in the reply instead of the
                    // no-exception marker, so a failure in the applet process surfaces here as an
                    // exception rather than as a garbage result.
                    _r.readException();
                    return _r;
                } catch (RemoteException | RuntimeException e) {
                    _r.recycle();
                    throw e;
                } finally {
                    // Runs on success and failure alike, which is why no Proxy method touches its
                    // data parcel after passing it to call.
                    _d.recycle();
                }
            }

            /**
             * Every request starts with the interface token, which is what enforceInterface checks
             * on the other side.
             */
            private Parcel data() {
                Parcel _d = Parcel.obtain();
                _d.writeInterfaceToken(DESCRIPTOR);
                return _d;
            }

            @Override
            public int getProcessId() throws RemoteException {
                Parcel _d = data();
                Parcel _r = call(0, _d);
                try {
                    return _r.readInt();
                } finally {
                    _r.recycle();
                }
            }

            @Override
            public String getAppId() throws RemoteException {
                Parcel _d = data();
                Parcel _r = call(1, _d);
                try {
                    return _r.readString();
                } finally {
                    _r.recycle();
                }
            }

            @Override
            public String getAppInfo() throws RemoteException {
                Parcel _d = data();
                Parcel _r = call(2, _d);
                try {
                    return _r.readString();
                } finally {
                    _r.recycle();
                }
            }

            @Override
            public boolean isAppletRunning(String appId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(appId);
                Parcel _r = call(3, _d);
                try {
                    return (_r.readInt() != 0);
                } finally {
                    _r.recycle();
                }
            }

            @Override
            public void killDuplicateApplet(FinAppProcess p) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                // Void methods have no result to read, so the reply returned by call is recycled
                // straight away.
                call(4, _d).recycle();
            }

            @Override
            public void killAppletProcess() throws RemoteException {
                Parcel _d = data();
                call(5, _d).recycle();
            }

            @Override
            public void getPerformanceList(AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                // A null callback is sent as a null binder instead of failing on asBinder(); the
                // receiving case passes whatever asInterface makes of it to the implementation.
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(6, _d).recycle();
            }

            @Override
            public void syncProcess() throws RemoteException {
                Parcel _d = data();
                call(7, _d).recycle();
            }

            @Override
            public void updateUserInfo(String userId, String channel, String phone, String memberUserId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(userId);
                _d.writeString(channel);
                _d.writeString(phone);
                _d.writeString(memberUserId);
                call(8, _d).recycle();
            }

            @Override
            public void moveTaskToFront(FinAppProcess p, String backAppId, String data) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                _d.writeString(backAppId);
                _d.writeString(data);
                call(9, _d).recycle();
            }

            @Override
            public void closeApplet(FinAppProcess p) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                call(10, _d).recycle();
            }

            @Override
            public void reportEvent(FinAppProcess p, String event, String params) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                _d.writeString(event);
                _d.writeString(params);
                call(11, _d).recycle();
            }

            @Override
            public void tracePerformance(String event, String params) throws RemoteException {
                Parcel _d = data();
                _d.writeString(event);
                _d.writeString(params);
                call(12, _d).recycle();
            }

            @Override
            public void callInAppletProcess(FinAppProcess p, String name, String params, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                _d.writeString(name);
                _d.writeString(params);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(13, _d).recycle();
            }

            @Override
            public void getCurrentWebViewUrl(FinAppProcess p, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(14, _d).recycle();
            }

            @Override
            public void sendToServiceJsBridge(FinAppProcess p, String event, String params, int viewId, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                _d.writeString(event);
                _d.writeString(params);
                _d.writeInt(viewId);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(15, _d).recycle();
            }

            @Override
            public void sendToWebJsBridge(FinAppProcess p, String event, String params, int viewId, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                _d.writeString(event);
                _d.writeString(params);
                _d.writeInt(viewId);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(16, _d).recycle();
            }

            @Override
            public void executeJavaScript(FinAppProcess p, String script, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                _d.writeString(script);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(17, _d).recycle();
            }

            @Override
            public void capturePicture(FinAppProcess p, boolean wholePage, CaptureCallback callback) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                // Written as 1 or 0 so the stub's nonzero test gives back the same boolean; the
                // callback binder follows and must stay last to match the read order in case 18.
                _d.writeInt(wholePage ? 1 : 0);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(18, _d).recycle();
            }
        }
    }
}
