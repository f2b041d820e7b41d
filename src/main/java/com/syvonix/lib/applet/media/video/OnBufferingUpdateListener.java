/*
 * Delivers buffering progress for an IPlayer from one process to another as an int percent.
 * Incoming parcels reach OnBufferingUpdateListenerStub.onTransact, which reads the player binder
 * and then the int and calls the abstract onBufferingUpdate. OnBufferingUpdateListenerProxy writes
 * the same two values in that order and blocks on transact until the receiver replies. asInterface
 * hands back the local stub for a binder in this process and a fresh proxy for any other.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface OnBufferingUpdateListener extends IInterface {
    void onBufferingUpdate(IPlayer player, int percent);

    public static abstract class OnBufferingUpdateListenerStub extends Binder implements OnBufferingUpdateListener {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnBufferingUpdateListener";
        /**
         * The single call code for this interface. Stub and proxy both use it, so they agree on it
         * by construction.
         */
        static final int TRANSACTION_onBufferingUpdate = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub at attach it to the interface.
         */
        public OnBufferingUpdateListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.syvonix.lib.applet.media.video.OnBufferingUpdateListener
         * interface, generating a proxy if needed.
         */
        public static OnBufferingUpdateListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A match means the caller and the listener share a process, and calls then go
            // straight to the stub's method with no parcel.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof OnBufferingUpdateListener))) {
                return ((OnBufferingUpdateListener) iin);
            }
            return new OnBufferingUpdateListenerProxy(obj);
        }

        /**
         * Returns the default implementation, if one has been set.
         */
        public static OnBufferingUpdateListener getDefaultImpl() {
            return OnBufferingUpdateListenerProxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            try {
                switch (code) {
                    case INTERFACE_TRANSACTION: {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    case TRANSACTION_onBufferingUpdate: {
                        // Refuses a parcel that does not start with this interface's descriptor,
                        // as written by the proxy.
                        data.enforceInterface(DESCRIPTOR);
                        IPlayer _arg0;
                        // Converts the received binder back into an IPlayer. A null binder gives
                        // null, and a binder from this process gives the local object.
                        _arg0 = IPlayer.PlayerStub.asInterface(data.readStrongBinder());
                        int _arg1;
                        // The percent is passed through as received; neither side clamps it or
                        // checks its range.
                        _arg1 = data.readInt();
                        this.onBufferingUpdate(_arg0, _arg1);
                        // Needed even for a void call, since the proxy always reads this marker
                        // through readException.
                        reply.writeNoException();
                        return true;
                    }
                    default: {
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            } catch (Throwable throwable) {
                // The rethrow keeps the original type, so a checked exception reaches the
                // framework without being wrapped.
                throw sneakyThrow(throwable);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // Rethrows the given throwable without declaring it.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        private static class OnBufferingUpdateListenerProxy implements OnBufferingUpdateListener {
            public static OnBufferingUpdateListener sDefaultImpl;
            private IBinder remote;

            OnBufferingUpdateListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onBufferingUpdate(IPlayer player, int percent) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        // A null player is sent as a null binder rather than causing a failure
                        // here.
                        _data.writeStrongBinder((((player != null)) ? (player.asBinder()) : (null)));
                        // Written after the binder to match the stub's read order. For example, 40
                        // arrives as the stub's second argument.
                        _data.writeInt(percent);
                        // A false return means the receiver did not handle the code; an exception
                        // on the receiver side still returns true and is reported through the
                        // reply.
                        boolean _status = this.remote.transact(TRANSACTION_onBufferingUpdate, _data, _reply, 0);
                        // The fallback runs only for an unhandled code and only if a default has
                        // been assigned to the proxy's static field.
                        if (!_status && OnBufferingUpdateListenerStub.getDefaultImpl() != null) {
                            OnBufferingUpdateListenerStub.getDefaultImpl().onBufferingUpdate(player, percent);
                            return;
                        }
                        // An exception the receiver wrote into the reply is rethrown here and then
                        // passes unchanged through sneakyThrow.
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                }
            }

            // Rethrows the given throwable without declaring it.
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }
}
