/*
 * As in AIDL output, the interface pairs a Stub with a Proxy. The receiving process extends the
 * Stub, which turns incoming transactions back into method calls. A sender gets the Proxy from
 * asInterface, and it packs each call into a Parcel. Both sides must agree on the descriptor and
 * on the transaction numbers: onSuccess is FIRST_CALL_TRANSACTION, onError the next and onCancel
 * the one after, so reordering the methods on one side alone breaks the calls. Each call is sent
 * with flag 0 and waits for the reply, which carries only the exception status.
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
 * A result handed back across processes: success with a String, an error code, or cancel.
 * Written by hand in the binder style of the generated AIDL code: codes follow method order
 * from FIRST_CALL_TRANSACTION.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public interface AppletCallback extends IInterface {
    void onSuccess(String result) throws RemoteException;
    void onError(int code, String error) throws RemoteException;
    void onCancel() throws RemoteException;

    abstract class Stub extends Binder implements AppletCallback {
        /**
         * Written as the interface token of every call and checked by enforceInterface on arrival,
         * so both processes must use the same string.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.AppletCallback";

        public Stub() {
            // Registering the stub under the descriptor is what lets queryLocalInterface find it
            // in its own process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static AppletCallback asInterface(IBinder obj) {
            // A null binder gives a null callback rather than a Proxy.
            if (obj == null) {
                return null;
            }
            // In the same process the binder is the stub itself and calls skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof AppletCallback) {
                return (AppletCallback) iin;
            }
            // Any other binder, such as one from another process, is wrapped so that its calls are
            // parceled and sent.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Writes 1 and then the object, or only 0 for null, so the reader can tell the two apart;
         * readParcelable reverses this.
         */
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
            // The framework's descriptor query is answered before any method is dispatched.
            if (code == INTERFACE_TRANSACTION) {
                _r.writeString(DESCRIPTOR);
                return true;
            }
            // Example: onError arrives as FIRST_CALL_TRANSACTION + 1, which gives case 1.
            switch (code - IBinder.FIRST_CALL_TRANSACTION) {
                case 0: {
                    // Throws SecurityException if the sender's token is not this descriptor, so a
                    // parcel meant for another interface is never read as this one.
                    _d.enforceInterface(DESCRIPTOR);
                    this.onSuccess(_d.readString());
                    // A reply with no exception lets the Proxy's readException return normally.
                    _r.writeNoException();
                    return true;
                }
                case 1: {
                    _d.enforceInterface(DESCRIPTOR);
                    // The read order must match the Proxy's write order: the int code first, then
                    // the string.
                    this.onError(_d.readInt(), _d.readString());
                    _r.writeNoException();
                    return true;
                }
                case 2: {
                    _d.enforceInterface(DESCRIPTOR);
                    this.onCancel();
                    _r.writeNoException();
                    return true;
                }
                default:
                    // Binder handles its own codes, such as dump requests, and returns false for
                    // any other code.
                    return super.onTransact(code, _d, _r, flags);
            }
        }

        private static class Proxy implements AppletCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the reply for the caller to recycle. The request parcel is always recycled
             * here, and the reply is recycled too when the call fails.
             */
            private Parcel call(int index, Parcel _d) throws RemoteException {
                Parcel _r = Parcel.obtain();
                try {
                    // Flag 0 makes the call wait until the remote method has finished.
                    mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + index, _d, _r, 0);
                    // Rethrows on this side any exception the remote stub wrote into the reply.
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
                // Every request begins with the descriptor token, which the stub's
                // enforceInterface checks.
                _d.writeInterfaceToken(DESCRIPTOR);
                return _d;
            }

            @Override
            public void onSuccess(String result) throws RemoteException {
                Parcel _d = data();
                _d.writeString(result);
                // The reply is read only for its exception status and is then recycled at once.
                call(0, _d).recycle();
            }

            @Override
            public void onError(int code, String error) throws RemoteException {
                Parcel _d = data();
                _d.writeInt(code);
                _d.writeString(error);
                call(1, _d).recycle();
            }

            @Override
            public void onCancel() throws RemoteException {
                Parcel _d = data();
                // There are no arguments: the token and the transaction code alone identify the
                // call.
                call(2, _d).recycle();
            }
        }
    }

    /**
     * The callback that callers extend: {@link #onError} hands on to {@link #onFail}, so either
     * may be overridden.
     */
    abstract class ApiCallback extends Stub {
        @Override
        public void onError(int code, String error) {
            // The code and the message pass unchanged to onFail, whose default does nothing, so a
            // callback that overrides neither method ignores errors.
            onFail(code, error);
        }

        public void onFail(int code, String error) {
        }
    }
}
