/*
 * Receives Parse push broadcasts, parses the payload stored under the com.parse.Data extra as
 * JSON, logs it and passes it to handlePushData. Dismiss and open events go to the base receiver
 * unchanged.
 */
package images.tovideo.view;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomParsePushReceiver extends ParsePushBroadcastReceiver {

    private final String tag = CustomParsePushReceiver.class.getSimpleName();
    private Intent lastIntent = null;

    /**
     * Does not call super, so the base receiver's own handling of the push is skipped. A null
     * intent is ignored, and a payload that is not valid JSON is logged instead of thrown.
     */
    @Override
    protected void onPushReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        lastIntent = intent;
        try {
            JSONObject json = new JSONObject(intent.getExtras().getString(
                    "com.parse.Data"));
            Log.e(tag, "Push received: " + json);
            handlePushData(context, json);
        } catch (JSONException e) {
            Log.e(tag, "Push message json exception: " + e.getMessage());
        }

    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        super.onPushDismiss(context, intent);
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        super.onPushOpen(context, intent);

    }

    private void handlePushData(Context context, JSONObject data) {
    }
}
