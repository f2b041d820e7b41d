/*
 * Binder interface with one call, onPrepared. asInterface gives the local object when it lives in
 * the same process, else a proxy; the proxy writes the descriptor and sends the transaction, and
 * the stub's onTransact checks it and calls onPrepared. Exceptions are rethrown unchecked on both
 * sides.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

/**
 * Reports that a player finished preparing. Unlike the other listeners it carries no player.
 */
public interface IOnPreparedListener extends IInterface {
    void onPrepared();

    public static abstract class OnPreparedListenerStub extends Binder implements IOnPreparedListener {
        /**
         * Both sides must use this descriptor: the proxy writes it as the interface token and the
         * stub enforces it.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IOnPreparedListener";
        static final int TRANSACTION_onPrepared = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public OnPreparedListenerStub() {
            // attachInterface lets queryLocalInterface find this object in its own process, so
            // asInterface skips the proxy there.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IOnPreparedListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check keeps a local object of another type from being cast; then a
            // proxy is made instead.
            if (((iin != null) && (iin instanceof IOnPreparedListener))) {
                return ((IOnPreparedListener) iin);
            }
            return new OnPreparedListenerProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            try {
                switch (code) {
                    // Answers the descriptor to a caller asking which interface this binder
                    // serves.
                    case INTERFACE_TRANSACTION: {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    case TRANSACTION_onPrepared: {
                        // A parcel whose token differs from the descriptor is rejected before
                        // onPrepared runs.
                        data.enforceInterface(DESCRIPTOR);
                        this.onPrepared();
                        reply.writeNoException();
                        return true;
                    }
                    default: {
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The cast to T is erased, so any Throwable, checked ones too, is rethrown without being
         * declared; the RuntimeException return type lets callers write throw.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        private static class OnPreparedListenerProxy implements IOnPreparedListener {
            private IBinder remote;

            OnPreparedListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onPrepared() {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes a blocking call that waits for the reply; readException
                    // rethrows an exception the other side wrote into it.
                    this.remote.transact(TRANSACTION_onPrepared, _data, _reply, 0);
                    _reply.readException();
                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                } finally {
                    // Both parcels go back to the pool in finally, even when the call fails.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
