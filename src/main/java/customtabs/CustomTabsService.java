/*
 * Declares the browser-side custom-tabs service that the app calls to warm up the browser, open
 * sessions and hint at likely URLs, plus a client proxy that turns each call into a Binder
 * transaction. asInterface picks the local object or the proxy. Each proxy method writes the
 * interface token and its arguments into a Parcel and transacts with a fixed code. It then reads
 * back an exception marker and an int result.
 */
package customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface CustomTabsService extends IInterface {
   boolean newSessionWithExtras(CustomTabsCallback callback, Bundle extras) throws RemoteException;

   boolean mayLaunch(CustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> likelyBundles) throws RemoteException;

   boolean newSession(CustomTabsCallback callback) throws RemoteException;

   boolean warmup(long flags) throws RemoteException;

   abstract class ServiceStub extends Binder implements CustomTabsService {
      /**
       * A null binder yields null. A binder in this process that carries this interface is
       * returned directly; otherwise calls go through a new ServiceProxy.
       */
      public static CustomTabsService asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            return localInterface != null && localInterface instanceof CustomTabsService ? (CustomTabsService)localInterface : new ServiceProxy(binder);
         }
      }

      /**
       * Returns the proxy's static fallback, which is used only when a transaction reports itself
       * as not handled.
       */
      public static CustomTabsService getDefaultImpl() {
         return ServiceStub.ServiceProxy.defaultImpl;
      }

      private static class ServiceProxy implements CustomTabsService {
         public static CustomTabsService defaultImpl;
         /**
          * Remote end of the connection; every call goes through its transact.
          */
         private IBinder remote;

         ServiceProxy(IBinder remote) {
            this.remote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.remote;
         }

         @Override
         public boolean mayLaunch(CustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> likelyBundles) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
               // The callback travels as its binder, so the service can call back into this app; a
               // null callback writes a null binder.
               data.writeStrongBinder(callback != null ? callback.asBinder() : null);
               if (url != null) {
                  data.writeInt(1);
                  url.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               if (extras != null) {
                  data.writeInt(1);
                  extras.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               // writeTypedList writes the size first (-1 for a null list), then each Bundle.
               data.writeTypedList(likelyBundles);
               // The transaction code must match what the service side dispatches on: 4 here, and
               // 10, 3 and 2 in the other methods. If transact reports the call as unhandled and a
               // fallback is set, the call goes there instead.
               if (!this.remote.transact(4, data, reply, 0) && ServiceStub.getDefaultImpl() != null) {
                  return ServiceStub.getDefaultImpl().mayLaunch(callback, url, extras, likelyBundles);
               }

               // readException rethrows any exception the service reported; only after that is the
               // int result read, with nonzero meaning true.
               reply.readException();
               return reply.readInt() != 0;
            } finally {
               // Both parcels are recycled on every path, including the fallback return and thrown
               // exceptions.
               reply.recycle();
               data.recycle();
            }
         }

         @Override
         public boolean newSessionWithExtras(CustomTabsCallback callback, Bundle extras) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
               data.writeStrongBinder(callback != null ? callback.asBinder() : null);
               if (extras != null) {
                  data.writeInt(1);
                  extras.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               if (!this.remote.transact(10, data, reply, 0) && ServiceStub.getDefaultImpl() != null) {
                  return ServiceStub.getDefaultImpl().newSessionWithExtras(callback, extras);
               }

               reply.readException();
               return reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         @Override
         public boolean newSession(CustomTabsCallback callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
               data.writeStrongBinder(callback != null ? callback.asBinder() : null);
               if (!this.remote.transact(3, data, reply, 0) && ServiceStub.getDefaultImpl() != null) {
                  return ServiceStub.getDefaultImpl().newSession(callback);
               }

               reply.readException();
               return reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         @Override
         public boolean warmup(long flags) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
               data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
               // Flags go as a raw long with no flag prefix, since a primitive cannot be null.
               data.writeLong(flags);
               if (!this.remote.transact(2, data, reply, 0) && ServiceStub.getDefaultImpl() != null) {
                  return ServiceStub.getDefaultImpl().warmup(flags);
               }

               reply.readException();
               return reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }
      }
   }
}
