/*
 * Builds and starts intents that open external apps: store pages, social profiles, WhatsApp chats,
 * plain URLs and the dialer. Each builder prefers the native app when it is installed, enabled and
 * can resolve the intent, and otherwise falls back to a browser URL or, for WhatsApp, a store
 * page.
 */
package app.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.mercaldas.android.vtex.R;

import java.util.List;

public class IntentUtils {

    private static Intent buildMarketIntent(PackageManager packageManager, String packageName){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
        List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
        boolean found = false;
        for(int i = 0; i < infos.size() && !found; i++){
            ResolveInfo info = infos.get(i);
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo ai = info.activityInfo;
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ComponentName c = new ComponentName(ai.applicationInfo.packageName, ai.name);
                intent.setComponent(c);
                found = true;
            }
        }
        if(!found){
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="+packageName));
        }
        return intent;
    }

    public static Intent buildFacebookIntent(PackageManager packageManager, String pageUrlString){
        try {
            final String fbPackageName = "com.facebook.katana";
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(fbPackageName, 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href="+pageUrlString));
            if(applicationInfo.enabled && intent.resolveActivity(packageManager) != null) return intent;
        } catch(PackageManager.NameNotFoundException ignored){
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrlString));
    }

    /**
     * Same fallback as the Facebook builder, but the URL itself is sent with the intent restricted
     * to the Instagram package.
     */
    public static Intent buildInstagramIntent(PackageManager packageManager, String pageUrlString){
        try {
            final String instPackageName = "com.instagram.android";
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(instPackageName, 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrlString));
            intent.setPackage(instPackageName);
            if(applicationInfo.enabled && intent.resolveActivity(packageManager) != null) return intent;
        } catch(PackageManager.NameNotFoundException ignored){
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrlString));
    }

    /**
     * Opens a wa.me chat link in WhatsApp, or the WhatsApp store page when the app is missing,
     * disabled or cannot handle the link.
     */
    public static Intent buildWhatsAppIntent(PackageManager packageManager, String phone, String text) {
        String waPackageName = "com.whatsapp";
        boolean installed = false;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(waPackageName, 0);
            installed = applicationInfo.enabled;
            if(installed){
                phone = AppUtils.isBlank(phone) ? "" : phone;
                // Strips plus signs, hyphens, spaces and parentheses, e.g. "+1 (555) 123-4567"
                // becomes "15551234567"; a blank or null phone gives an empty path.
                phone = phone.replace("+", "").replace("-", "").replace(" ", "").replace("(", "").replace(")", "");
                Uri.Builder b = Uri.parse("https://wa.me/").buildUpon().appendPath(phone);
                if(!AppUtils.isBlank(text)) b.appendQueryParameter("text", text);
                Uri uri = b.build();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage(waPackageName);
                return intent.resolveActivity(packageManager) != null ? intent : buildMarketIntent(packageManager, waPackageName);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return buildMarketIntent(packageManager, waPackageName);
    }

    /**
     * Opens this app's own store listing.
     */
    public static void openAppInStore(Context context){
        startMarketIntent(context, "com.mercaldas.android.vtex");
    }

    /**
     * A null context is ignored; otherwise the resolved store or web intent is started from that
     * context.
     */
    private static void startMarketIntent(Context context, String packageName){
        if(context != null){
            PackageManager packageManager = context.getPackageManager();
            Intent intent = buildMarketIntent(packageManager, packageName);
            context.startActivity(intent);
        }
    }

    public static void openWebViewInStore(Context context){
        startMarketIntent(context, "com.google.android.webview");
    }

    public static void openUrl(Context context, String pageUrlString){
        // Does nothing for a null context or a blank URL.
        if(context != null && !AppUtils.isBlank(pageUrlString)){
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrlString));
            context.startActivity(i);
        }
    }

    /**
     * Checks for any ACTION_DIAL handler before adding the tel: number, and shows a long toast
     * instead when the device has none.
     */
    public static void dialPhone(Activity context, String phone){
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        if(resolveInfos.size() > 0){
            Uri u = Uri.parse("tel:"+phone);
            intent.setData(u);
            context.startActivity(intent);
        }
        else{
            Toast.makeText(context, R.string.device_cannot_make_calls, Toast.LENGTH_LONG).show();
        }
    }
}
