/*
 * Answers whether the running device's API level reaches a given Android release; the three public
 * checks all delegate to one comparison against Build.VERSION.SDK_INT.
 */
package app.api;

import android.os.Build;

public class AndroidSdk {
    private static boolean isApiOrLater(int api){
        return Build.VERSION.SDK_INT >= api;
    }

    public static boolean isApi22OrLater(){
        return isApiOrLater(Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    public static boolean isApi23OrLater(){
        return isApiOrLater(Build.VERSION_CODES.M);
    }

    public static boolean isApi33OrLater(){
        return isApiOrLater(Build.VERSION_CODES.TIRAMISU);
    }
}
