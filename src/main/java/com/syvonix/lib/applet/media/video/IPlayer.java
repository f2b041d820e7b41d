/*
 * Defines a player's calls and carries them over Binder: PlayerStub takes each call by its
 * transaction code in onTransact and runs it on the local object, while PlayerProxy writes the
 * same calls into a Parcel for a remote one. asInterface picks between them and returns the local
 * object itself when the binder lives in this process. Each transaction code is
 * FIRST_CALL_TRANSACTION plus the method's place in the list, and both sides must keep that
 * numbering and the argument layout in step. Every reply carries an exception marker and then one
 * int, which is the result for the three getters and zero otherwise.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.view.Surface;

/**
 * One player of the player service, reached across processes. The listener types beside it carry
 * this player back to their callers.
 */
public interface IPlayer extends IInterface {
    void setDataSource(String path);

    void prepareAsync();

    void start();

    void pause();

    void seekTo(int msec);

    void stop();

    void release();

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    void setSurface(Surface surface);

    void setOnPreparedListener(IOnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    /**
     * Subclasses supply the player methods, and this class does all the parceling on the receiving
     * side.
     */
    public static abstract class PlayerStub extends Binder implements IPlayer {
        /**
         * The proxy writes this as the interface token and enforceInterface checks it, so a Parcel
         * built for another interface is refused.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IPlayer";
        /**
         * The codes must stay contiguous from setDataSource to setOnErrorListener. onTransact
         * tests the range only by its two ends, and its default case stands for the last code.
         */
        static final int TRANSACTION_setDataSource = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_prepareAsync = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_seekTo = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_release = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_isPlaying = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getCurrentPosition = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getDuration = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_setSurface = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_setOnPreparedListener = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_setOnCompletionListener = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_setOnErrorListener = (IBinder.FIRST_CALL_TRANSACTION + 13);

        public PlayerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from this process finds the object that the
         * constructor attached, and that object is used directly, so its calls skip parceling. Any
         * other binder is wrapped in a proxy.
         */
        public static IPlayer asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPlayer))) {
                return ((IPlayer) iin);
            }
            return new PlayerProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            try {
                if (code == INTERFACE_TRANSACTION) {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Codes outside the player's range, such as the system's own, go to Binder's
                // handling before the interface token is read.
                if (code < TRANSACTION_setDataSource || code > TRANSACTION_setOnErrorListener) {
                    return super.onTransact(code, data, reply, flags);
                }
                // Throws when the caller's token differs from DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                // Stays 0 for calls that return nothing, so the reply always has the int that the
                // proxy reads.
                int _result = 0;
                switch (code) {
                    case TRANSACTION_setDataSource: this.setDataSource(data.readString()); break;
                    case TRANSACTION_prepareAsync: this.prepareAsync(); break;
                    case TRANSACTION_start: this.start(); break;
                    case TRANSACTION_pause: this.pause(); break;
                    case TRANSACTION_seekTo: this.seekTo(data.readInt()); break;
                    case TRANSACTION_stop: this.stop(); break;
                    case TRANSACTION_release: this.release(); break;
                    // A boolean travels as 1 or 0, and the proxy turns any non-zero value back
                    // into true.
                    case TRANSACTION_isPlaying: _result = this.isPlaying() ? 1 : 0; break;
                    case TRANSACTION_getCurrentPosition: _result = this.getCurrentPosition(); break;
                    case TRANSACTION_getDuration: _result = this.getDuration(); break;
                    case TRANSACTION_setSurface:
                        // The leading int says whether a Surface follows. A 0 maps to null, which
                        // matches the 0 the proxy writes for a null surface.
                        this.setSurface(data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null);
                        break;
                    case TRANSACTION_setOnPreparedListener:
                        // A null binder from readStrongBinder becomes a null listener through
                        // asInterface.
                        this.setOnPreparedListener(IOnPreparedListener.OnPreparedListenerStub.asInterface(data.readStrongBinder()));
                        break;
                    case TRANSACTION_setOnCompletionListener:
                        this.setOnCompletionListener(OnCompletionListener.OnCompletionListenerStub.asInterface(data.readStrongBinder()));
                        break;
                    // Only setOnErrorListener can reach here, because the range check above let
                    // through just the listed codes.
                    default:
                        this.setOnErrorListener(OnErrorListener.OnErrorListenerStub.asInterface(data.readStrongBinder()));
                        break;
                }
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            } catch (Throwable throwable) {
                // Rethrows whatever the method threw, checked exceptions included, without
                // wrapping it. The declared RuntimeException return type only lets the throw
                // statement compile.
                throw sneakyThrow(throwable);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The cast to T is erased at run time, so the original throwable leaves unchanged while
         * the compiler sees no checked exception.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Stands for a player in another process, and every method becomes one transact through
         * call.
         */
        private static class PlayerProxy implements IPlayer {
            private IBinder remote;

            PlayerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sends one call; the argument, if any, is a String, an Integer, a Surface or a
             * listener. Returns the int that every reply carries.
             */
            private int call(int code, Object arg) {
                // Both parcels come from the pool and go back in the finally block, on failure as
                // well.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Must be written first, because onTransact's enforceInterface reads it before
                    // any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (arg instanceof String) {
                        _data.writeString((String) arg);
                    } else if (arg instanceof Integer) {
                        _data.writeInt((Integer) arg);
                    } else if (arg instanceof Surface) {
                        // Marks that a Surface follows, as onTransact's readInt expects.
                        _data.writeInt(1);
                        ((Surface) arg).writeToParcel(_data, 0);
                    } else if (arg instanceof IInterface) {
                        _data.writeStrongBinder(((IInterface) arg).asBinder());
                    } else if (code == TRANSACTION_setSurface) {
                        _data.writeInt(0);
                    } else if (code >= TRANSACTION_setOnPreparedListener) {
                        _data.writeStrongBinder(null);
                    }
                    // Flags 0 makes the call wait for the reply.
                    this.remote.transact(code, _data, _reply, 0);
                    // Rethrows an exception that the other side wrote, before the result is read.
                    _reply.readException();
                    // Every reply ends with this int. For void calls it is the 0 that onTransact
                    // left in _result.
                    return _reply.readInt();
                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void setDataSource(String path) { call(TRANSACTION_setDataSource, path); }
            @Override public void prepareAsync() { call(TRANSACTION_prepareAsync, null); }
            @Override public void start() { call(TRANSACTION_start, null); }
            @Override public void pause() { call(TRANSACTION_pause, null); }
            @Override public void seekTo(int msec) { call(TRANSACTION_seekTo, msec); }
            @Override public void stop() { call(TRANSACTION_stop, null); }
            @Override public void release() { call(TRANSACTION_release, null); }
            /**
             * Any non-zero reply counts as playing.
             */
            @Override public boolean isPlaying() { return call(TRANSACTION_isPlaying, null) != 0; }
            @Override public int getCurrentPosition() { return call(TRANSACTION_getCurrentPosition, null); }
            @Override public int getDuration() { return call(TRANSACTION_getDuration, null); }
            @Override public void setSurface(Surface surface) { call(TRANSACTION_setSurface, surface); }
            @Override public void setOnPreparedListener(IOnPreparedListener l) { call(TRANSACTION_setOnPreparedListener, l); }
            @Override public void setOnCompletionListener(OnCompletionListener l) { call(TRANSACTION_setOnCompletionListener, l); }
            @Override public void setOnErrorListener(OnErrorListener l) { call(TRANSACTION_setOnErrorListener, l); }
        }
    }
}
