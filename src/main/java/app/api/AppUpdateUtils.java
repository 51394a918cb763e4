/*
 * Asks the Play in-app update service whether a newer version of the app can be installed and
 * hands the answer to a ValueRunner<Boolean>. checkForUpdate creates a manager, requests the
 * update info task and registers failure, cancel and success listeners on it. Each listener logs
 * under the same tag. Failure and cancellation report false, and success reports whether an update
 * is available.
 */
package app.api;

import android.content.Context;

import app.contracts.ValueRunner;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateUtils {

    public static void checkForUpdate(Context context, ValueRunner<Boolean> onResult) {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask
                .addOnFailureListener(ex -> AppUpdateUtils.onUpdateFailed(onResult, ex))
                .addOnCanceledListener(() -> AppUpdateUtils.onUpdateCanceled(onResult))
                .addOnSuccessListener(info -> AppUpdateUtils.onUpdateInfo(onResult, info));
    }

    private static void onUpdateFailed(ValueRunner onResult, Exception ex) {
        String errorMsg = "AppUpdateManager failed";
        Log.logTaggedWithThrowable("AppUpdateUtils", errorMsg, ex);
        onResult.run(false);
    }

    private static void onUpdateCanceled(ValueRunner onResult) {
        String canceledMsg = "AppUpdateManager canceled";
        Log.logTagged("AppUpdateUtils", canceledMsg);
        onResult.run(false);
    }

    private static void onUpdateInfo(ValueRunner onResult, AppUpdateInfo info) {
        // Only UPDATE_AVAILABLE counts, so an unknown state, no update, or an update already in
        // progress all report false.
        boolean updateAvailable = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
        String resultMsg = "AppUpdateManager successful. App update available: " + updateAvailable;
        Log.logTagged("AppUpdateUtils", resultMsg);
        onResult.run(updateAvailable);
    }

}
