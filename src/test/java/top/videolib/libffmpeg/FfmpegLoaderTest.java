/*
 * Runs FfmpegLoader.loadBinary against real executables on the host under Robolectric, records
 * every listener callback as a string in calls, and compares their order; the system property
 * ffmpeg.path chooses the binary and clearPath resets it.
 */
package top.videolib.libffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import top.videolib.libffmpeg.exceptions.FfmpegException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FfmpegLoaderTest {

    private final List<String> calls = new ArrayList<>();

    private final FfmpegListener listener = new FfmpegListener() {
        public void onStart() { calls.add("start"); }
        public void onMessage(String message) { calls.add("message " + message); }
        public void onSuccess() { calls.add("success"); }
        public void onFailure(String message) { calls.add("failure " + message); }
        public void onFinish() { calls.add("finish"); }
    };

    @After
    public void clearPath() {
        // Runs after each test so a path set by one test does not reach the next;
        // loadsTheMachinesFfmpeg needs the property unset.
        System.clearProperty("ffmpeg.path");
    }

    private void load() throws FfmpegException {
        FfmpegLoader.getInstance(RuntimeEnvironment.getApplication()).loadBinary(listener);
    }

    @Test
    public void loadsTheMachinesFfmpeg() throws FfmpegException {
        load();
        assertEquals("start", calls.get(0));
        assertTrue(calls.get(1), calls.get(1).startsWith("message ffmpeg version"));
        // Only the last two entries are fixed, because the number of message lines in between
        // depends on the installed ffmpeg's -version output.
        assertEquals(Arrays.asList("success", "finish"), calls.subList(calls.size() - 2, calls.size()));
    }

    @Test
    public void missingBinaryThrowsAndTellsNothing() {
        System.setProperty("ffmpeg.path", "/nonexistent/ffmpeg");
        try {
            load();
            fail("loaded a missing binary");
        } catch (FfmpegException expected) {
            assertTrue(expected.getMessage().contains("/nonexistent/ffmpeg"));
        }
        // A missing binary must fail before onStart, so the listener hears nothing at all.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void binaryThatFailsIsReportedAsFailure() throws FfmpegException {
        System.setProperty("ffmpeg.path", "/bin/false");
        load();
        // /bin/false runs but exits with status 1, so the sequence is start, one failure naming
        // the command and exit code, then finish, with no success.
        assertEquals(Arrays.asList("start", "failure /bin/false -version exited with 1", "finish"), calls);
    }
}
