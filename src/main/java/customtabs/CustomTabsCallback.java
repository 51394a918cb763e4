/*
 * Declares the callback a custom-tabs browser uses to report navigation, messages and relationship
 * checks back to the app, plus a Binder stub that unpacks the incoming calls. The stub reads each
 * transaction's arguments from the Parcel in the order the sender wrote them. It then dispatches
 * them to the abstract methods, which a subclass implements.
 */
package customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CustomTabsCallback extends IInterface {
   void notifyExtraCallback(String callbackName, Bundle args);

   void notifyNavigationEvent(int navigationEvent, Bundle extras);

   Bundle requestExtraCallbackResult(String callbackName, Bundle args);

   void notifyPostMessage(String message, Bundle extras);

   void notifyMessageChannelReady(Bundle extras);

   void notifyRelationshipValidation(int relation, Uri origin, boolean result, Bundle extras);

   /**
    * Subclasses implement the six interface methods; the stub only handles the Parcel format.
    */
   abstract class CallbackStub extends Binder implements CustomTabsCallback {
      public CallbackStub() {
         // Registers this object under the descriptor, so a lookup in the same process gets the
         // object itself instead of a proxy.
         this.attachInterface(this, "android.support.customtabs.ICustomTabsCallback");
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // The one code handled outside the switch is answered by writing the descriptor string
         // back, which lets a caller confirm which interface it reached.
         if (code != 1598968902) {
            boolean defaultResult = false;
            Bundle extras = null;
            Uri origin;
            String name;
            switch(code) {
            case 2:
               // enforceInterface checks the token the sender wrote first and throws if it names a
               // different interface.
               data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
               int navigationEvent = data.readInt();
               Bundle navigationExtras = extras;
               // Each nullable argument is preceded by an int flag: 0 means null and nonzero means
               // the Bundle follows. Reading out of order would misalign every later field.
               if (data.readInt() != 0) {
                  navigationExtras = Bundle.CREATOR.createFromParcel(data);
               }

               this.notifyNavigationEvent(navigationEvent, navigationExtras);
               reply.writeNoException();
               return true;
            case 3:
               data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
               name = data.readString();
               Bundle callbackArgs = extras;
               if (data.readInt() != 0) {
                  callbackArgs = Bundle.CREATOR.createFromParcel(data);
               }

               this.notifyExtraCallback(name, callbackArgs);
               reply.writeNoException();
               return true;
            case 4:
               data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
               if (data.readInt() != 0) {
                  extras = Bundle.CREATOR.createFromParcel(data);
               }

               this.notifyMessageChannelReady(extras);
               reply.writeNoException();
               return true;
            case 5:
               data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
               name = data.readString();
               Bundle messageExtras = extras;
               if (data.readInt() != 0) {
                  messageExtras = Bundle.CREATOR.createFromParcel(data);
               }

               this.notifyPostMessage(name, messageExtras);
               reply.writeNoException();
               return true;
            case 6:
               data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
               int relation = data.readInt();
               if (data.readInt() != 0) {
                  origin = Uri.CREATOR.createFromParcel(data);
               } else {
                  origin = null;
               }

               // The boolean travels as an int, so any nonzero value reads as true.
               boolean result = defaultResult;
               if (data.readInt() != 0) {
                  result = true;
               }

               if (data.readInt() != 0) {
                  extras = Bundle.CREATOR.createFromParcel(data);
               }

               this.notifyRelationshipValidation(relation, origin, result, extras);
               reply.writeNoException();
               return true;
            case 7:
               data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
               name = data.readString();
               if (data.readInt() != 0) {
                  extras = Bundle.CREATOR.createFromParcel(data);
               }

               // The reply uses the same flag scheme: 1 followed by the Bundle, or 0 for null.
               Bundle callbackResult = this.requestExtraCallbackResult(name, extras);
               reply.writeNoException();
               if (callbackResult != null) {
                  reply.writeInt(1);
                  callbackResult.writeToParcel(reply, 1);
               } else {
                  reply.writeInt(0);
               }

               return true;
            default:
               // Unknown codes go to Binder's default handling, which returns false for codes it
               // does not recognize.
               return super.onTransact(code, data, reply, flags);
            }
         } else {
            reply.writeString("android.support.customtabs.ICustomTabsCallback");
            return true;
         }
      }
   }
}
