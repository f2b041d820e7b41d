/*
 * Reports a player error, given by two ints, to a listener in another process and carries back a
 * boolean answer. The stub reads the player binder, what and extra, calls the abstract onError and
 * writes the result as int 1 or 0 after the no-exception marker. The proxy writes the same three
 * values, blocks on transact, calls readException and reads that int back as a boolean. A default
 * implementation, if assigned to the proxy's static field, answers instead when the receiver does
 * not handle the call.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface OnErrorListener extends IInterface {
    boolean onError(IPlayer player, int what, int extra);

    public static abstract class OnErrorListenerStub extends Binder implements OnErrorListener {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnErrorListener";
        /**
         * The single call code. Stub and proxy share it through this constant.
         */
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub at attach it to the interface.
         */
        public OnErrorListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.syvonix.lib.applet.media.video.OnErrorListener interface,
         * generating a proxy if needed.
         */
        public static OnErrorListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A listener in this process is returned as itself, so its boolean result comes back
            // without any parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof OnErrorListener))) {
                return ((OnErrorListener) iin);
            }
            return new OnErrorListenerProxy(obj);
        }

        /**
         * Returns the default implementation, if one has been set.
         */
        public static OnErrorListener getDefaultImpl() {
            return OnErrorListenerProxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            try {
                switch (code) {
                    case INTERFACE_TRANSACTION: {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    case TRANSACTION_onError: {
                        // Rejects a parcel that does not begin with this interface's descriptor.
                        data.enforceInterface(DESCRIPTOR);
                        IPlayer _arg0;
                        // A null binder becomes a null player before onError is called.
                        _arg0 = IPlayer.PlayerStub.asInterface(data.readStrongBinder());
                        int _arg1;
                        // what is read before extra. Both are ints, so swapping the proxy's writes
                        // would silently swap the two codes rather than fail.
                        _arg1 = data.readInt();
                        int _arg2;
                        _arg2 = data.readInt();
                        boolean _result = this.onError(_arg0, _arg1, _arg2);
                        // The marker is written before the result, because the proxy runs
                        // readException before readInt.
                        reply.writeNoException();
                        // For example, true is sent as 1 and false as 0; the proxy treats any
                        // nonzero value as true.
                        reply.writeInt(((_result) ? (1) : (0)));
                        return true;
                    }
                    default: {
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            } catch (Throwable throwable) {
                // The listener's throwable is rethrown as is, with no wrapping.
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

        private static class OnErrorListenerProxy implements OnErrorListener {
            public static OnErrorListener sDefaultImpl;
            private IBinder remote;

            OnErrorListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public boolean onError(IPlayer player, int what, int extra) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    boolean _result;
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        // A null player is sent as a null binder.
                        _data.writeStrongBinder((((player != null)) ? (player.asBinder()) : (null)));
                        _data.writeInt(what);
                        _data.writeInt(extra);
                        // Blocks until the listener returns. A false result means the code was not
                        // handled on the other side.
                        boolean _status = this.remote.transact(TRANSACTION_onError, _data, _reply, 0);
                        if (!_status && OnErrorListenerStub.getDefaultImpl() != null) {
                            // Returns the default's answer directly; nothing is read from the
                            // reply in this case.
                            return OnErrorListenerStub.getDefaultImpl().onError(player, what, extra);
                        }
                        _reply.readException();
                        // Read only after readException and in the stub's write order, so a
                        // reported exception is thrown before any result is read.
                        _result = (0 != _reply.readInt());
                    } finally {
                        // Both parcels are recycled before the result is returned, on every path.
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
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
