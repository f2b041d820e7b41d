/*
 * Carries notices across processes that background playback for an IPlayer was switched on or off.
 * The stub reads the player binder and the flag from an incoming parcel and calls the abstract
 * onBackgroundPlaybackChanged. The proxy writes the same two values, sends them through the remote
 * binder and waits for the reply before returning. asInterface returns the local stub when the
 * binder is in this process and wraps the binder in a new proxy otherwise.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface OnBackgroundPlaybackListener extends IInterface {
    void onBackgroundPlaybackChanged(IPlayer player, boolean enable);

    public static abstract class OnBackgroundPlaybackListenerStub extends Binder implements OnBackgroundPlaybackListener {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnBackgroundPlaybackListener";
        /**
         * This is the only call code. Any other code, apart from the interface query, is passed on
         * to Binder.onTransact.
         */
        static final int TRANSACTION_onBackgroundPlaybackChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub at attach it to the interface.
         */
        public OnBackgroundPlaybackListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.syvonix.lib.applet.media.video.OnBackgroundPlaybackListener
         * interface, generating a proxy if needed.
         */
        public static OnBackgroundPlaybackListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof OnBackgroundPlaybackListener))) {
                return ((OnBackgroundPlaybackListener) iin);
            }
            return new OnBackgroundPlaybackListenerProxy(obj);
        }

        /**
         * Returns the default implementation, if one has been set.
         */
        public static OnBackgroundPlaybackListener getDefaultImpl() {
            // Returns whatever has been assigned to the proxy's public sDefaultImpl field, which
            // this class never sets itself.
            return OnBackgroundPlaybackListenerProxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            try {
                switch (code) {
                    case INTERFACE_TRANSACTION: {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    case TRANSACTION_onBackgroundPlaybackChanged: {
                        // Checks that the sender wrote this interface's descriptor as the first
                        // token, before any argument is read.
                        data.enforceInterface(DESCRIPTOR);
                        IPlayer _arg0;
                        // A null binder becomes a null player. A binder from this process becomes
                        // the local IPlayer object rather than a proxy.
                        _arg0 = IPlayer.PlayerStub.asInterface(data.readStrongBinder());
                        boolean _arg1;
                        // Any nonzero int counts as true; the proxy writes 1 for true and 0 for
                        // false.
                        _arg1 = (0 != data.readInt());
                        this.onBackgroundPlaybackChanged(_arg0, _arg1);
                        // Written even though the method returns nothing, because the proxy calls
                        // readException on every reply it reads.
                        reply.writeNoException();
                        return true;
                    }
                    default: {
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            } catch (Throwable throwable) {
                // Lets any throwable from the listener or from parcel reading propagate unchanged
                // to the binder framework.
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

        private static class OnBackgroundPlaybackListenerProxy implements OnBackgroundPlaybackListener {
            public static OnBackgroundPlaybackListener sDefaultImpl;
            private IBinder remote;

            OnBackgroundPlaybackListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onBackgroundPlaybackChanged(IPlayer player, boolean enable) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        // When player is null a null binder is written, and the stub reads it back
                        // as null.
                        _data.writeStrongBinder((((player != null)) ? (player.asBinder()) : (null)));
                        // The boolean crosses as an int, for example true as 1, and is read before
                        // nothing else since it is the last field.
                        _data.writeInt(((enable) ? (1) : (0)));
                        // Blocks until the receiver returns. A false result means the receiver did
                        // not handle the code, and only then is the default implementation tried.
                        boolean _status = this.remote.transact(TRANSACTION_onBackgroundPlaybackChanged, _data, _reply, 0);
                        if (!_status && OnBackgroundPlaybackListenerStub.getDefaultImpl() != null) {
                            OnBackgroundPlaybackListenerStub.getDefaultImpl().onBackgroundPlaybackChanged(player, enable);
                            return;
                        }
                        _reply.readException();
                    } finally {
                        // Runs on every path, including the early return after the default
                        // implementation answers.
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
