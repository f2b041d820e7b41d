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
 * What an applet process registers with the main process's service: its identity (code = pid,
 * title = appId, token) and the calls the main process makes into the running applet.
 * Written by hand in the binder style of the generated AIDL code: codes follow method order
 * from FIRST_CALL_TRANSACTION.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public interface FinAppCallback extends IInterface {
    int getCode() throws RemoteException;
    String getTitle() throws RemoteException;
    String getToken() throws RemoteException;
    boolean hasPermission(String appId) throws RemoteException;
    void finishSession(FinAppProcess p) throws RemoteException;
    void release() throws RemoteException;
    void removeListener(AppletCallback callback) throws RemoteException;
    void onReady() throws RemoteException;
    void sendLog(String userId, String channel, String phone, String memberUserId) throws RemoteException;
    void cancelEvent(FinAppProcess p, String appId, String module) throws RemoteException;
    void dispatchEvent(FinAppProcess p) throws RemoteException;
    void notifyEvent(FinAppProcess p, String event, String params) throws RemoteException;
    void setProperty(String event, String params) throws RemoteException;
    void sendResult(FinAppProcess p, String name, String params, AppletCallback callback) throws RemoteException;
    void addListener(FinAppProcess p, AppletCallback callback) throws RemoteException;
    void cancelEventWithResult(FinAppProcess p, String event, String params, int viewId, AppletCallback callback) throws RemoteException;
    void sendEvent(FinAppProcess p, String event, String params, int viewId, AppletCallback callback) throws RemoteException;
    void notifyMessage(FinAppProcess p, String script, AppletCallback callback) throws RemoteException;
    void updateState(FinAppProcess p, boolean wholePage, CaptureCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements FinAppCallback {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.FinAppCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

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
            return this;
        }

        static void writeParcelable(Parcel p, Parcelable value) {
            if (value != null) {
                p.writeInt(1);
                value.writeToParcel(p, 0);
            } else {
                p.writeInt(0);
            }
        }

        static <T> T readParcelable(Parcel p, Parcelable.Creator<T> creator) {
            return p.readInt() != 0 ? creator.createFromParcel(p) : null;
        }

        @Override
        public boolean onTransact(int code, Parcel _d, Parcel _r, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                _r.writeString(DESCRIPTOR);
                return true;
            }
            switch (code - IBinder.FIRST_CALL_TRANSACTION) {
                case 0: {
                    _d.enforceInterface(DESCRIPTOR);
                    int _result = this.getCode();
                    _r.writeNoException();
                    _r.writeInt(_result);
                    return true;
                }
                case 1: {
                    _d.enforceInterface(DESCRIPTOR);
                    String _result = this.getTitle();
                    _r.writeNoException();
                    _r.writeString(_result);
                    return true;
                }
                case 2: {
                    _d.enforceInterface(DESCRIPTOR);
                    String _result = this.getToken();
                    _r.writeNoException();
                    _r.writeString(_result);
                    return true;
                }
                case 3: {
                    _d.enforceInterface(DESCRIPTOR);
                    boolean _result = this.hasPermission(_d.readString());
                    _r.writeNoException();
                    _r.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 4: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.finishSession(readParcelable(_d, FinAppProcess.CREATOR));
                    _r.writeNoException();
                    return true;
                }
                case 5: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.release();
                    _r.writeNoException();
                    return true;
                }
                case 6: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.removeListener(AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 7: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.onReady();
                    _r.writeNoException();
                    return true;
                }
                case 8: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.sendLog(_d.readString(), _d.readString(), _d.readString(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 9: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.cancelEvent(readParcelable(_d, FinAppProcess.CREATOR), _d.readString(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 10: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.dispatchEvent(readParcelable(_d, FinAppProcess.CREATOR));
                    _r.writeNoException();
                    return true;
                }
                case 11: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.notifyEvent(readParcelable(_d, FinAppProcess.CREATOR), _d.readString(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 12: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.setProperty(_d.readString(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 13: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.sendResult(readParcelable(_d, FinAppProcess.CREATOR), _d.readString(), _d.readString(), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 14: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.addListener(readParcelable(_d, FinAppProcess.CREATOR), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 15: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.cancelEventWithResult(readParcelable(_d, FinAppProcess.CREATOR), _d.readString(), _d.readString(), _d.readInt(), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 16: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.sendEvent(readParcelable(_d, FinAppProcess.CREATOR), _d.readString(), _d.readString(), _d.readInt(), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 17: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.notifyMessage(readParcelable(_d, FinAppProcess.CREATOR), _d.readString(), AppletCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                case 18: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.updateState(readParcelable(_d, FinAppProcess.CREATOR), (_d.readInt() != 0), CaptureCallback.Stub.asInterface(_d.readStrongBinder()));
                    _r.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, _d, _r, flags);
            }
        }

        private static class Proxy implements FinAppCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel call(int index, Parcel _d) throws RemoteException {
                Parcel _r = Parcel.obtain();
                try {
                    mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + index, _d, _r, 0);
                    _r.readException();
                    return _r;
                } catch (RemoteException | RuntimeException e) {
                    _r.recycle();
                    throw e;
                } finally {
                    _d.recycle();
                }
            }

            private Parcel data() {
                Parcel _d = Parcel.obtain();
                _d.writeInterfaceToken(DESCRIPTOR);
                return _d;
            }

            @Override
            public int getCode() throws RemoteException {
                Parcel _d = data();
                Parcel _r = call(0, _d);
                try {
                    return _r.readInt();
                } finally {
                    _r.recycle();
                }
            }

            @Override
            public String getTitle() throws RemoteException {
                Parcel _d = data();
                Parcel _r = call(1, _d);
                try {
                    return _r.readString();
                } finally {
                    _r.recycle();
                }
            }

            @Override
            public String getToken() throws RemoteException {
                Parcel _d = data();
                Parcel _r = call(2, _d);
                try {
                    return _r.readString();
                } finally {
                    _r.recycle();
                }
            }

            @Override
            public boolean hasPermission(String appId) throws RemoteException {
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
            public void finishSession(FinAppProcess p) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                call(4, _d).recycle();
            }

            @Override
            public void release() throws RemoteException {
                Parcel _d = data();
                call(5, _d).recycle();
            }

            @Override
            public void removeListener(AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(6, _d).recycle();
            }

            @Override
            public void onReady() throws RemoteException {
                Parcel _d = data();
                call(7, _d).recycle();
            }

            @Override
            public void sendLog(String userId, String channel, String phone, String memberUserId) throws RemoteException {
                Parcel _d = data();
                _d.writeString(userId);
                _d.writeString(channel);
                _d.writeString(phone);
                _d.writeString(memberUserId);
                call(8, _d).recycle();
            }

            @Override
            public void cancelEvent(FinAppProcess p, String appId, String module) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                _d.writeString(appId);
                _d.writeString(module);
                call(9, _d).recycle();
            }

            @Override
            public void dispatchEvent(FinAppProcess p) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                call(10, _d).recycle();
            }

            @Override
            public void notifyEvent(FinAppProcess p, String event, String params) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                _d.writeString(event);
                _d.writeString(params);
                call(11, _d).recycle();
            }

            @Override
            public void setProperty(String event, String params) throws RemoteException {
                Parcel _d = data();
                _d.writeString(event);
                _d.writeString(params);
                call(12, _d).recycle();
            }

            @Override
            public void sendResult(FinAppProcess p, String name, String params, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                _d.writeString(name);
                _d.writeString(params);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(13, _d).recycle();
            }

            @Override
            public void addListener(FinAppProcess p, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(14, _d).recycle();
            }

            @Override
            public void cancelEventWithResult(FinAppProcess p, String event, String params, int viewId, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                _d.writeString(event);
                _d.writeString(params);
                _d.writeInt(viewId);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(15, _d).recycle();
            }

            @Override
            public void sendEvent(FinAppProcess p, String event, String params, int viewId, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                _d.writeString(event);
                _d.writeString(params);
                _d.writeInt(viewId);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(16, _d).recycle();
            }

            @Override
            public void notifyMessage(FinAppProcess p, String script, AppletCallback callback) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                _d.writeString(script);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(17, _d).recycle();
            }

            @Override
            public void updateState(FinAppProcess p, boolean wholePage, CaptureCallback callback) throws RemoteException {
                Parcel _d = data();
                writeParcelable(_d, p);
                _d.writeInt(wholePage ? 1 : 0);
                _d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(18, _d).recycle();
            }
        }
    }
}
