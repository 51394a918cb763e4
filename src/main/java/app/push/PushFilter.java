/*
 * Tells whether an incoming Firebase message's data map is non-null and contains the pw_msg key.
 */
package app.push;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushFilter {
    public static boolean isPushwooshMessage(RemoteMessage message) {
        Map<String, String> messageData = message.getData();

        return messageData != null && messageData.containsKey("pw_msg");
    }
}
