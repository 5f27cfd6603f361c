/*
 * Takes base64 data, a file name and a MIME type from the web app, decodes and size-checks the
 * bytes, then writes them by one of two storage routes depending on the Android version. Each
 * route yields a content URI, which is handed to a viewer intent. The call is resolved with saved
 * true, or rejected with a short message if decoding, the size check or any write step fails.
 */
package in.pelbedex.app;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Saves files handed over by the web app to the phone.
 * On newer Android versions the file goes to Downloads/Pras Esports.
 * Right after saving, a toast shows where the file went and a viewer is opened for it.
 */
@CapacitorPlugin(name = "PrasFiles")
public class PrasFilesPlugin extends Plugin {

  /**
   * The limit applies to the decoded size, here 31,457,280 bytes.
   */
  private static final int MAX_BYTES = 30 * 1024 * 1024;

  @PluginMethod
  public void save(PluginCall call) {
    // Missing data defaults to an empty string, which decodes to zero bytes and so is rejected by
    // the size check.
    String base64 = call.getString("data", "");
    String rawName = call.getString("fileName", "pras-esports-file");
    String mimeType = call.getString("mimeType", "application/octet-stream");
    String fileName = safeName(rawName);

    byte[] bytes;
    try {
      // Malformed base64 throws IllegalArgumentException.
      bytes = Base64.decode(base64, Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      call.reject("The file could not be read.");
      return;
    }
    if (bytes.length == 0 || bytes.length > MAX_BYTES) {
      call.reject("The file is empty or too big.");
      return;
    }

    Uri savedUri;
    try {
      // API 29 and up insert a MediaStore Downloads entry; older versions write into the
      // app-specific external Downloads directory instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
            Environment.DIRECTORY_DOWNLOADS + "/Pras Esports");
        Uri uri = getContext().getContentResolver().insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        // A null URI or stream is turned into an exception so the outer catch rejects the call.
        if (uri == null) throw new IllegalStateException("no uri");
        try (OutputStream out = getContext().getContentResolver().openOutputStream(uri)) {
          if (out == null) throw new IllegalStateException("no stream");
          out.write(bytes);
        }
        savedUri = uri;
      } else {
        File dir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Pras Esports");
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("no folder");
        File out = new File(dir, fileName);
        try (FileOutputStream fos = new FileOutputStream(out)) {
          fos.write(bytes);
        }
        // The viewer needs a content URI, because it gets read access through
        // FLAG_GRANT_READ_URI_PERMISSION rather than a file path.
        savedUri = FileProvider.getUriForFile(getContext(),
            getContext().getPackageName() + ".fileprovider", out);
      }

      // This is only posted to the UI thread, so the call may resolve before the toast and viewer
      // appear.
      getActivity().runOnUiThread(() -> {
        Toast.makeText(getContext(), "Saved to Downloads \u203a Pras Esports", Toast.LENGTH_SHORT).show();
        Intent open = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(savedUri, mimeType)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
          getContext().startActivity(open);
        } catch (Exception e) {
          // No app could open it; just keep the saved-path toast.
        }
      });

      JSObject result = new JSObject();
      result.put("saved", true);
      call.resolve(result);
    } catch (Exception e) {
      // Any failure in either storage route ends here as one generic rejection.
      call.reject("The file could not be saved on this phone.");
    }
  }

  private static String safeName(String name) {
    // Replaces slash, colon, asterisk, question mark, quote, angle brackets and pipe with hyphens,
    // e.g. "a/b:c.pdf" becomes "a-b-c.pdf"; a name of only spaces trims to empty and gets the
    // default.
    String cleaned = name.replaceAll("[\\/:*?\"<>|]", "-").trim();
    return cleaned.isEmpty() ? "pras-esports-file" : cleaned;
  }
}
