/*
 * Reports playback progress for an IPlayer across processes as two ints, a position and a total.
 * The stub reads the player binder, then position, then total, and calls the abstract
 * onPositionChange. The proxy writes them in the same order, blocks until the receiver returns and
 * rethrows any exception it reported. asInterface gives back the local stub for a binder in this
 * process and wraps any other binder in a new proxy.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface OnPositionChangeCallback extends IInterface {
    void onPositionChange(IPlayer player, int position, int total);

    public static abstract class OnPositionChangeCallbackStub extends Binder implements OnPositionChangeCallback {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnPositionChangeCallback";
        /**
         * The single call code, shared by the stub's switch and the proxy's transact.
         */
        static final int TRANSACTION_onPositionChange = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub at attach it to the interface.
         */
        public OnPositionChangeCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.syvonix.lib.applet.media.video.OnPositionChangeCallback
         * interface, generating a proxy if needed.
         */
        public static OnPositionChangeCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the callback object itself is returned, so onPositionChange is
            // called directly with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof OnPositionChangeCallback))) {
                return ((OnPositionChangeCallback) iin);
            }
            return new OnPositionChangeCallbackProxy(obj);
        }

        /**
         * Returns the default implementation, if one has been set.
         */
        public static OnPositionChangeCallback getDefaultImpl() {
            // Returns the proxy's static sDefaultImpl field, which nothing in this class assigns.
            return OnPositionChangeCallbackProxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            try {
                switch (code) {
                    case INTERFACE_TRANSACTION: {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    case TRANSACTION_onPositionChange: {
                        // Checks the interface token that the proxy writes ahead of the arguments.
                        data.enforceInterface(DESCRIPTOR);
                        IPlayer _arg0;
                        // A null binder gives a null player, and a binder from this process gives
                        // the local object.
                        _arg0 = IPlayer.PlayerStub.asInterface(data.readStrongBinder());
                        int _arg1;
                        // position is read before total. Both are ints, so a mismatch in order
                        // would swap them without any error.
                        _arg1 = data.readInt();
                        int _arg2;
                        _arg2 = data.readInt();
                        this.onPositionChange(_arg0, _arg1, _arg2);
                        // Written although the method returns nothing, because the proxy reads
                        // this marker on every reply.
                        reply.writeNoException();
                        return true;
                    }
                    default: {
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            } catch (Throwable throwable) {
                // The original throwable is rethrown to the framework without wrapping.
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

        private static class OnPositionChangeCallbackProxy implements OnPositionChangeCallback {
            public static OnPositionChangeCallback sDefaultImpl;
            private IBinder remote;

            OnPositionChangeCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onPositionChange(IPlayer player, int position, int total) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        // Sends a null binder when player is null.
                        _data.writeStrongBinder((((player != null)) ? (player.asBinder()) : (null)));
                        // Two ints follow the binder in stub read order; for example, position
                        // 5000 and total 60000 arrive as the second and third arguments.
                        _data.writeInt(position);
                        _data.writeInt(total);
                        // A blocking call. A false result means the receiver has no handler for
                        // this code.
                        boolean _status = this.remote.transact(TRANSACTION_onPositionChange, _data, _reply, 0);
                        // Only then, and only if a default is set, does the default receive the
                        // same three values.
                        if (!_status && OnPositionChangeCallbackStub.getDefaultImpl() != null) {
                            OnPositionChangeCallbackStub.getDefaultImpl().onPositionChange(player, position, total);
                            return;
                        }
                        // Rethrows an exception the receiver recorded in the reply.
                        _reply.readException();
                    } finally {
                        // Both parcels are recycled whether the call returns normally, throws or
                        // goes to the default.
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
