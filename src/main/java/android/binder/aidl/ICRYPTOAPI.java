/*
 * Defines the Binder contract for the crypto service: five calls that each take an input and fill
 * a caller-supplied output array, returning an int status. Stub is the service side: onTransact
 * unpacks each request parcel, allocates the output buffer from the sent length, calls the
 * implementation, and writes the status followed by the buffer. Proxy is the client side and
 * writes and reads fields in exactly that order, so both sides must change together. asInterface
 * chooses between a local object and a Proxy. A process-wide default implementation can take over
 * calls that the remote side does not handle.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICRYPTOAPI extends android.os.IInterface {
    String DESCRIPTOR = "android.binder.aidl.ICRYPTOAPI";

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends android.os.Binder implements ICRYPTOAPI {

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ICRYPTOAPI interface,
         * generating a proxy if needed.
         */
        public static ICRYPTOAPI asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process this finds the Stub itself, and calls go straight to it without
            // parceling; across processes nothing is found and a Proxy is created.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICRYPTOAPI))) {
                return ((ICRYPTOAPI) iin);
            }
            return new ICRYPTOAPI.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Lets clients ask which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_rng: {
                    // Checks that the request starts with the token that writeInterfaceToken wrote
                    // for this descriptor.
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    byte[] _arg1;
                    // Only the length of the output array is sent, not its contents; -1 stands for
                    // null, so the implementation receives either null or a zeroed buffer.
                    int _arg1_length = data.readInt();
                    if (_arg1_length < 0) {
                        _arg1 = null;
                    } else {
                        _arg1 = new byte[_arg1_length];
                    }
                    int _result = this.rng(_arg0, _arg1);
                    // The reply order is fixed: exception marker, status int, then the filled
                    // buffer; Proxy reads them back in the same order.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_des_ecb: {
                    data.enforceInterface(descriptor);
                    byte[] _arg0;
                    // The command array arrives whole, header and payload together.
                    _arg0 = data.createByteArray();
                    byte[] _arg1;
                    int _arg1_length = data.readInt();
                    if (_arg1_length < 0) {
                        _arg1 = null;
                    } else {
                        _arg1 = new byte[_arg1_length];
                    }
                    int _result = this.des_ecb(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_des_cbc: {
                    data.enforceInterface(descriptor);
                    byte[] _arg0;
                    _arg0 = data.createByteArray();
                    byte[] _arg1;
                    int _arg1_length = data.readInt();
                    if (_arg1_length < 0) {
                        _arg1 = null;
                    } else {
                        _arg1 = new byte[_arg1_length];
                    }
                    int _result = this.des_cbc(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_aes_ecb: {
                    data.enforceInterface(descriptor);
                    byte[] _arg0;
                    _arg0 = data.createByteArray();
                    byte[] _arg1;
                    int _arg1_length = data.readInt();
                    if (_arg1_length < 0) {
                        _arg1 = null;
                    } else {
                        _arg1 = new byte[_arg1_length];
                    }
                    int _result = this.aes_ecb(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_aes_cbc: {
                    data.enforceInterface(descriptor);
                    byte[] _arg0;
                    _arg0 = data.createByteArray();
                    byte[] _arg1;
                    int _arg1_length = data.readInt();
                    if (_arg1_length < 0) {
                        _arg1 = null;
                    } else {
                        _arg1 = new byte[_arg1_length];
                    }
                    int _result = this.aes_cbc(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                default: {
                    // Unknown codes fall back to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ICRYPTOAPI {
            /**
             * The remote binder that every call is sent through.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int rng(int len, byte[] randoms) throws RemoteException {
                // Parcels come from a pool and are returned in the finally block, even when
                // transact or a read throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(len);
                    // Mirrors the Stub: only the length goes out, and -1 marks null.
                    if (randoms == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(randoms.length);
                    }
                    // transact returns false when the remote side does not handle the code; a
                    // registered default implementation then answers, and otherwise the reply is
                    // read as usual.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_rng, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().rng(len, randoms);
                    }
                    // Rethrows an exception reported by the service before any result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                    // Copies the returned bytes into the caller's own array, which is how the
                    // output reaches CtCrypto.
                    _reply.readByteArray(randoms);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int des_ecb(byte[] cmd, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Input and output are separate arrays; the output length is sent just after
                    // the input.
                    _data.writeByteArray(cmd);
                    if (data == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(data.length);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_des_ecb, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().des_ecb(cmd, data);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // The caller's data array receives the cipher output.
                    _reply.readByteArray(data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int des_cbc(byte[] cmd, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(cmd);
                    if (data == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(data.length);
                    }
                    // Only the transaction code separates this from des_ecb; the parcel layout is
                    // identical.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_des_cbc, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().des_cbc(cmd, data);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readByteArray(data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int aes_ecb(byte[] cmd, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(cmd);
                    if (data == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(data.length);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_aes_ecb, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().aes_ecb(cmd, data);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readByteArray(data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int aes_cbc(byte[] cmd, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(cmd);
                    if (data == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(data.length);
                    }
                    // Same parcel layout as the other cipher calls, under its own transaction
                    // code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_aes_cbc, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().aes_cbc(cmd, data);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readByteArray(data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Shared by all proxies and set once through setDefaultImpl.
             */
            public static ICRYPTOAPI sDefaultImpl;
        }

        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION. Client and service must agree on this
         * numbering, so inserting a call in the middle shifts every later code.
         */
        static final int TRANSACTION_rng = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_des_ecb = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_des_cbc = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_aes_ecb = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_aes_cbc = (IBinder.FIRST_CALL_TRANSACTION + 4);

        /**
         * Returns false and changes nothing for null; a second non-null registration throws.
         */
        public static boolean setDefaultImpl(ICRYPTOAPI impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ICRYPTOAPI getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * Fills randoms with len bytes and returns a status; CtCrypto treats 0 as success.
     */
    public int rng(int len, byte[] randoms) throws RemoteException;

    /**
     * cmd is the packed command built by CtCrypto, and data is the output buffer, the same length
     * as the input payload.
     */
    public int des_ecb(byte[] cmd, byte[] data) throws RemoteException;

    public int des_cbc(byte[] cmd, byte[] data) throws RemoteException;

    public int aes_ecb(byte[] cmd, byte[] data) throws RemoteException;

    public int aes_cbc(byte[] cmd, byte[] data) throws RemoteException;

    /**
     * Does nothing and reports 0 for every call, so a caller checking for 0 sees success with an
     * untouched output array; asBinder is null because there is no binder behind it.
     */
    class Default implements ICRYPTOAPI {
        @Override
        public int rng(int len, byte[] randoms) throws RemoteException {
            return 0;
        }

        @Override
        public int des_ecb(byte[] cmd, byte[] data) throws RemoteException {
            return 0;
        }

        @Override
        public int des_cbc(byte[] cmd, byte[] data) throws RemoteException {
            return 0;
        }

        @Override
        public int aes_ecb(byte[] cmd, byte[] data) throws RemoteException {
            return 0;
        }

        @Override
        public int aes_cbc(byte[] cmd, byte[] data) throws RemoteException {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
