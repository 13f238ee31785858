/*
 * Sends CustomParsePushReceiver a Parse push intent whose com.parse.Data extra holds the given
 * text, and checks what it logs under its tag. Valid JSON is logged as received; invalid JSON
 * produces a JSON exception message.
 */
package images.tovideo.view;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomParsePushReceiverTest {

    private String logOf(String data) {
        // Clearing the shadow log first keeps lines from an earlier call out of the returned text.
        ShadowLog.clear();
        Intent push = new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data);
        new CustomParsePushReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CustomParsePushReceiver")) {
            log.append(item.msg);
        }
        return log.toString();
    }

    @Test
    public void aPushIsReadFromItsJsonDataAndBadJsonIsDropped() {
        assertTrue(logOf("{\"alert\":\"New themes\"}").contains("Push received: {\"alert\":\"New themes\"}"));
        assertTrue(logOf("not json").contains("Push message json exception"));
    }
}
