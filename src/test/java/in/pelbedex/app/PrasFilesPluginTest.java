/*
 * Drives PrasFiles.save as the web app does, through the bridge's JavaScript interface. It then
 * checks the content resolver insert, the toast, the started view intent and the JavaScript
 * answer. Each test gets a fresh activity from MainActivityTest.start(). save() must return before
 * savedHello() reads the started intent, and savedHello() consumes that intent.
 */
package in.pelbedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Saves as the web app does: a message through Capacitor's bridge to PrasFiles.save. */
@RunWith(RobolectricTestRunner.class)
public class PrasFilesPluginTest {
  /**
   * This fragment appears in the answer's JS only on success; failures are matched by their
   * message text.
   */
  private static final String SAVED = "\"data\":{\"saved\":true}";
  private final MainActivity activity = MainActivityTest.start();
  /**
   * Row URI the shadow resolver gives the first Downloads insert; the failure test attaches a
   * throwing stream to it.
   */
  private final Uri firstDownload = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");

  /** Posts a save as the JS bridge does, waits for the plugin thread and returns the answer's JS. */
  private String save(String data) throws InterruptedException {
    // The JSON is built by concatenation, so data must hold no quotes. The "a/b:c.pdf" name shows
    // the slash and colon replaced by dashes.
    Bridge bridge = activity.getBridge();
    ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"1\",\"pluginId\":\"PrasFiles\",\"methodName\":\"save\",\"options\":{\"data\":\""
        + data + "\",\"fileName\":\"a/b:c.pdf\",\"mimeType\":\"application/pdf\"}}");
    // A task queued through bridge.execute counts down once earlier work on that thread is done.
    // The ten-second limit turns a hang into a failure.
    CountDownLatch done = new CountDownLatch(1);
    bridge.execute(done::countDown);
    assertTrue(done.await(10, TimeUnit.SECONDS));
    // Idling the main looper runs work posted back to the main thread, such as the toast and the
    // evaluated answer, before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
  }

  private Uri savedHello() throws IOException {
    // getNextStartedActivity removes the intent, so any peek must come first.
    Uri uri = shadowOf(activity).getNextStartedActivity().getData();
    assertArrayEquals("hello".getBytes(), activity.getContentResolver().openInputStream(uri).readAllBytes());
    return uri;
  }

  @Test
  public void savesToDownloadsOnAndroid10AndLater() throws Exception {
    assertTrue(save("aGVsbG8=").contains(SAVED));
    ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
    assertEquals("a-b-c.pdf", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("application/pdf", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("Download/Pras Esports", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals("Saved to Downloads \u203a Pras Esports", ShadowToast.getTextOfLatestToast());
    Intent open = shadowOf(activity).peekNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("application/pdf", open.getType());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, open.getFlags());
    assertEquals(firstDownload, savedHello());
  }

  @Test
  public void savesToTheAppFolderOnAndroid9() throws Exception {
    // SDK_INT 28 forces the pre-Android 10 path, which stores through the app's FileProvider
    // instead of MediaStore.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    assertTrue(save("aGVsbG8=").contains(SAVED));
    Uri uri = savedHello();
    assertEquals("in.pelbedex.app.fileprovider", uri.getAuthority());
    assertTrue(uri.getPath().endsWith("/Download/Pras Esports/a-b-c.pdf"));
  }

  @Test
  public void rejectsUnreadableEmptyAndUnsavableFiles() throws Exception {
    assertTrue(save("QUJDR").contains("The file could not be read."));
    assertTrue(save("").contains("The file is empty or too big."));
    // Writes to the inserted Downloads row now fail, so a valid payload reaches the save error.
    shadowOf(activity.getContentResolver()).registerOutputStream(firstDownload, new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        throw new IOException("disk full");
      }
    });
    assertTrue(save("aGVsbG8=").contains("The file could not be saved on this phone."));
  }
}
