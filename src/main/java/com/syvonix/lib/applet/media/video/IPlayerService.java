/*
 * Defines a cross-process service contract with two calls: one returns an IPlayer for an id, an
 * int type and a url, and the other takes no arguments and returns nothing. PlayerServiceStub is
 * the receiving side. It extends Binder, decodes each incoming transaction in onTransact and
 * dispatches it to the abstract methods a concrete service supplies. PlayerServiceProxy is the
 * calling side. It writes the same arguments in the same order into a Parcel, sends them through
 * the remote IBinder and reads the reply. asInterface chooses between the local object and a new
 * proxy, and one static default implementation can answer when the remote end does not handle a
 * call.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface IPlayerService extends IInterface {
    IPlayer getPlayer(String id, int type, String url);

    void destroyForeground();

    public static abstract class PlayerServiceStub extends Binder implements IPlayerService {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IPlayerService";
        /**
         * Both codes are offsets from FIRST_CALL_TRANSACTION. Stub and proxy share these
         * constants, so renumbering one changes both sides, and a peer using different numbers
         * would see its calls fall into the default branch.
         */
        static final int TRANSACTION_getPlayer = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_destroyForeground = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Construct the stub at attach it to the interface.
         */
        public PlayerServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.syvonix.lib.applet.media.video.IPlayerService interface,
         * generating a proxy if needed.
         */
        public static IPlayerService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // When obj lives in this process, queryLocalInterface returns the object attached in
            // the constructor. Same-process callers therefore get the service itself with no
            // parceling; any other binder gets a new proxy on every call.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPlayerService))) {
                return ((IPlayerService) iin);
            }
            return new PlayerServiceProxy(obj);
        }

        /**
         * Returns the default implementation of this service method if one was registered with setDefaultImpl.
         */
        public static IPlayerService getDefaultImpl() {
            return PlayerServiceProxy.sDefaultImpl;
        }

        /**
         * Sets the default implementation for an interface that extends this Binder.
         */
        public static boolean setDefaultImpl(IPlayerService impl) {
            // The default can be set only once and never to null. A second call or a null argument
            // leaves the first value in place and returns false.
            if (PlayerServiceProxy.sDefaultImpl == null && impl != null) {
                PlayerServiceProxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            try {
                IPlayer _result;
                switch (code) {
                    // Answers the framework's interface query with the descriptor, so a caller can
                    // check which contract this binder speaks.
                    case INTERFACE_TRANSACTION: {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    case TRANSACTION_getPlayer: {
                        // Rejects a parcel whose leading token is not this descriptor, which is
                        // the token the proxy writes first.
                        data.enforceInterface(DESCRIPTOR);
                        String _arg0;
                        // Arguments are read in exactly the order the proxy writes them: string,
                        // int, string. Changing one side without the other misreads every field
                        // after the change.
                        _arg0 = data.readString();
                        int _arg1;
                        _arg1 = data.readInt();
                        String _arg2;
                        _arg2 = data.readString();
                        _result = this.getPlayer(_arg0, _arg1, _arg2);
                        // The no-exception marker must come before the result, because the proxy
                        // calls readException before it reads the binder.
                        reply.writeNoException();
                        // Sends the player's binder, or a null binder when the service returns
                        // null; the proxy's asInterface turns null back into a null IPlayer.
                        reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                        return true;
                    }
                    case TRANSACTION_destroyForeground: {
                        data.enforceInterface(DESCRIPTOR);
                        this.destroyForeground();
                        reply.writeNoException();
                        return true;
                    }
                    default: {
                        // Codes this switch does not handle go to Binder, which deals with the
                        // framework's own codes and returns false otherwise.
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            } catch (Throwable throwable) {
                // Any Throwable, checked or not, leaves onTransact unchanged. This compiles
                // without a throws clause because sneakyThrow's cast targets an erased type
                // variable.
                throw sneakyThrow(throwable);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // Rethrows the given throwable without declaring it.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // T is erased, so the cast does nothing at run time and the original throwable is
            // thrown as is. The RuntimeException return type only lets callers write throw in
            // front of the call.
            throw (T) thrown;
        }

        private static class PlayerServiceProxy implements IPlayerService {
            /**
             * Shared by every proxy of this interface and assigned only through setDefaultImpl.
             */
            public static IPlayerService sDefaultImpl;
            private IBinder remote;

            PlayerServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public IPlayer getPlayer(String id, int type, String url) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    IPlayer _result;
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeString(id);
                        _data.writeInt(type);
                        _data.writeString(url);
                        // Flags 0 makes this a blocking two-way call. A false result means the
                        // remote side did not handle the code.
                        boolean _status = this.remote.transact(TRANSACTION_getPlayer, _data, _reply, 0);
                        // Only in that case is the default implementation called, with the same
                        // arguments, and the reply is then never read.
                        if (!_status && PlayerServiceStub.getDefaultImpl() != null) {
                            return PlayerServiceStub.getDefaultImpl().getPlayer(id, type, url);
                        }
                        // Rethrows an exception the service wrote into the reply, and does so
                        // before the result is read.
                        _reply.readException();
                        _result = IPlayer.PlayerStub.asInterface(_reply.readStrongBinder());
                    } finally {
                        // Both parcels are recycled on every path, including the early return
                        // through the default implementation.
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                }
            }

            @Override
            public void destroyForeground() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        boolean _status = this.remote.transact(TRANSACTION_destroyForeground, _data, _reply, 0);
                        if (!_status && PlayerServiceStub.getDefaultImpl() != null) {
                            PlayerServiceStub.getDefaultImpl().destroyForeground();
                            return;
                        }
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
