/*
 * Signals across processes that an IPlayer has finished, with the player as the only argument. The
 * stub reads a single strong binder, turns it back into an IPlayer and calls the abstract
 * onCompletion. The proxy writes that binder, waits for the reply and rethrows any exception the
 * receiver reported. asInterface returns the local stub or a new proxy, depending on whether the
 * binder lives in this process.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface OnCompletionListener extends IInterface {
    void onCompletion(IPlayer player);

    public static abstract class OnCompletionListenerStub extends Binder implements OnCompletionListener {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnCompletionListener";
        /**
         * The single call code. Any other code except the interface query goes to
         * Binder.onTransact.
         */
        static final int TRANSACTION_onCompletion = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub at attach it to the interface.
         */
        public OnCompletionListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.syvonix.lib.applet.media.video.OnCompletionListener interface, generating
         * a proxy if needed.
         */
        public static OnCompletionListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // For a binder in this process the stub itself is returned, so onCompletion runs
            // directly on the caller's thread.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof OnCompletionListener))) {
                return ((OnCompletionListener) iin);
            }
            return new OnCompletionListenerProxy(obj);
        }

        /**
         * Returns the default implementation, if one has been set.
         */
        public static OnCompletionListener getDefaultImpl() {
            // Returns the proxy's static sDefaultImpl field. No method in this class assigns it,
            // so it stays null unless it is set directly.
            return OnCompletionListenerProxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            try {
                switch (code) {
                    case INTERFACE_TRANSACTION: {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    case TRANSACTION_onCompletion: {
                        // The token check must come first, because the interface token precedes
                        // the player binder in the parcel.
                        data.enforceInterface(DESCRIPTOR);
                        IPlayer _arg0;
                        // The only argument. A null binder yields a null player, which is passed
                        // on to onCompletion.
                        _arg0 = IPlayer.PlayerStub.asInterface(data.readStrongBinder());
                        this.onCompletion(_arg0);
                        // The proxy reads this marker through readException even though no value
                        // follows it.
                        reply.writeNoException();
                        return true;
                    }
                    default: {
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            } catch (Throwable throwable) {
                // A failure in onCompletion propagates unchanged to the binder framework as the
                // same throwable.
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

        private static class OnCompletionListenerProxy implements OnCompletionListener {
            public static OnCompletionListener sDefaultImpl;
            private IBinder remote;

            OnCompletionListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onCompletion(IPlayer player) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        // Sends the player's binder, or a null binder for a null player, so null
                        // survives the trip.
                        _data.writeStrongBinder((((player != null)) ? (player.asBinder()) : (null)));
                        // A blocking call. A false result means the receiver has no handler for
                        // this code.
                        boolean _status = this.remote.transact(TRANSACTION_onCompletion, _data, _reply, 0);
                        // In that case, and only if a default has been assigned, the default
                        // receives the same player and the reply is skipped.
                        if (!_status && OnCompletionListenerStub.getDefaultImpl() != null) {
                            OnCompletionListenerStub.getDefaultImpl().onCompletion(player);
                            return;
                        }
                        // Rethrows a receiver-side exception recorded in the reply.
                        _reply.readException();
                    } finally {
                        // Both parcels are returned to the pool whether the call succeeds, throws
                        // or uses the default.
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            // Rethrows the given throwable without declaring it.
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }
}
