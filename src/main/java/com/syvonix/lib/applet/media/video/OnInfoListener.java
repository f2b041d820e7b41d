/*
 * Passes an informational event for an IPlayer, given by two ints, to a listener in another
 * process and returns its boolean answer. OnInfoListenerStub.onTransact reads the player binder,
 * then what, then extra, calls the abstract onInfo and replies with the no-exception marker
 * followed by the result as 1 or 0. OnInfoListenerProxy writes the arguments in that order, waits
 * on transact, rethrows any reported exception and reads the int back as a boolean. asInterface
 * returns the local stub in the same process and a new proxy otherwise.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface OnInfoListener extends IInterface {
    boolean onInfo(IPlayer player, int what, int extra);

    public static abstract class OnInfoListenerStub extends Binder implements OnInfoListener {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnInfoListener";
        /**
         * The only call code. Any other code apart from the interface query is passed on to
         * Binder.
         */
        static final int TRANSACTION_onInfo = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub at attach it to the interface.
         */
        public OnInfoListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.syvonix.lib.applet.media.video.OnInfoListener interface,
         * generating a proxy if needed.
         */
        public static OnInfoListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // When the binder is the local stub, onInfo is called directly and its result is
            // returned without a parcel.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof OnInfoListener))) {
                return ((OnInfoListener) iin);
            }
            return new OnInfoListenerProxy(obj);
        }

        /**
         * Returns the default implementation, if one has been set.
         */
        public static OnInfoListener getDefaultImpl() {
            // Reads the proxy's public static field. This class never assigns it, so it is null
            // unless it is set directly.
            return OnInfoListenerProxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            try {
                switch (code) {
                    case INTERFACE_TRANSACTION: {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    case TRANSACTION_onInfo: {
                        // The descriptor token must match before any argument is read.
                        data.enforceInterface(DESCRIPTOR);
                        IPlayer _arg0;
                        // Turns the binder back into an IPlayer; a null binder gives a null
                        // player.
                        _arg0 = IPlayer.PlayerStub.asInterface(data.readStrongBinder());
                        int _arg1;
                        // Read in the proxy's write order: what first, then extra.
                        _arg1 = data.readInt();
                        int _arg2;
                        _arg2 = data.readInt();
                        boolean _result = this.onInfo(_arg0, _arg1, _arg2);
                        reply.writeNoException();
                        // Written after the marker to match the proxy, which calls readException
                        // before readInt. Any nonzero value is read back as true.
                        reply.writeInt(((_result) ? (1) : (0)));
                        return true;
                    }
                    default: {
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            } catch (Throwable throwable) {
                // Any throwable from onInfo or from reading the parcel leaves unchanged.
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

        private static class OnInfoListenerProxy implements OnInfoListener {
            public static OnInfoListener sDefaultImpl;
            private IBinder remote;

            OnInfoListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean onInfo(IPlayer player, int what, int extra) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    boolean _result;
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        // A null player crosses as a null binder and arrives as null.
                        _data.writeStrongBinder((((player != null)) ? (player.asBinder()) : (null)));
                        _data.writeInt(what);
                        _data.writeInt(extra);
                        // A synchronous call. A false result means the receiver did not handle
                        // this code.
                        boolean _status = this.remote.transact(TRANSACTION_onInfo, _data, _reply, 0);
                        if (!_status && OnInfoListenerStub.getDefaultImpl() != null) {
                            // The default answers with the same arguments only when the call was
                            // unhandled and a default is present; the reply is not read.
                            return OnInfoListenerStub.getDefaultImpl().onInfo(player, what, extra);
                        }
                        _reply.readException();
                        // A zero int means false and any other value means true; the stub writes
                        // only 1 or 0.
                        _result = (0 != _reply.readInt());
                    } finally {
                        // Recycled on every path, including the early return through the default.
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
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
