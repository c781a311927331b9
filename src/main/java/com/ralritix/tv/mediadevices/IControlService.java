/*
 * Declares a binder interface with one remote call, connect, which gives the service a listener
 * and returns a client handle. Stub is the receiving side: onTransact unpacks the call and passes
 * it to the implementer's connect. Proxy is the sending side: it packs the listener into a parcel,
 * makes the transaction and unpacks the returned binder. asInterface chooses between them, so
 * callers use the same interface whether the service is local or remote.
 */
package com.ralritix.tv.mediadevices;

import android.os.RemoteException;

public interface IControlService extends android.os.IInterface {
    IControlClient connect(IControlListener listener) throws RemoteException;

    public abstract static class Stub extends android.os.Binder implements com.ralritix.tv.mediadevices.IControlService {
        /**
         * Sent as the interface token and checked by enforceInterface, so both sides must use the
         * same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.ralritix.tv.mediadevices.IControlService";

        /**
         * Cast an IBinder object into an com.ralritix.tv.mediadevices.IControlService interface,
         * generating a proxy if needed.
         */
        public static com.ralritix.tv.mediadevices.IControlService asInterface(android.os.IBinder obj) {
            // A null binder yields a null service rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            // When the binder lives in this process and registered this descriptor, its object is
            // returned directly and no parceling takes place.
            android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.ralritix.tv.mediadevices.IControlService))) {
                return ((com.ralritix.tv.mediadevices.IControlService)iin);
            }
            return new com.ralritix.tv.mediadevices.IControlService.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_connect: {
                    // Throws SecurityException if the caller's token does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    android.os.IBinder listenerBinder = data.readStrongBinder();
                    IControlListener listener;
                    if (listenerBinder == null) {
                        listener = null;
                    } else {
                        // Use the local listener if it lives in this process, otherwise wrap the binder
                        android.os.IInterface localListener = listenerBinder.queryLocalInterface("com.ralritix.tv.mediadevices.IControlListener");
                        if ((localListener != null) && (localListener instanceof IControlListener)) {
                            listener = (IControlListener) localListener;
                        } else {
                            listener = new IControlListener.Stub.Proxy(listenerBinder);
                        }
                    }
                    IControlClient client = this.connect(listener);
                    // The no-exception header must come first, because Proxy calls readException
                    // before it reads the client binder.
                    reply.writeNoException();
                    // A null client is sent as a null binder, which asInterface on the calling
                    // side turns back into null.
                    reply.writeStrongBinder((((client != null)) ? (client.asBinder()) : (null)));
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements com.ralritix.tv.mediadevices.IControlService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public com.ralritix.tv.mediadevices.IControlClient connect(com.ralritix.tv.mediadevices.IControlListener
                    listener) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.ralritix.tv.mediadevices.IControlClient _result;
                try {
                    // The token must come before the arguments so that the receiver's
                    // enforceInterface check can read it.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    // Flags of 0 make this a blocking call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException();
                    _result = com.ralritix.tv.mediadevices.IControlClient.Stub.asInterface(_reply.readStrongBinder());
                }
                finally {
                    // Both parcels go back to the pool even when the transaction throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * The code that Proxy sends and onTransact matches, so both sides must agree on it.
         */
        static final int TRANSACTION_connect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
