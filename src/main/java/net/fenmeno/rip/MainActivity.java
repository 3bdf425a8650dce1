/*
 * Hosts the bundled web editor in a WebView and connects it to the texture library and to Android.
 * The page reaches native code through the RipAndroid bridge, whose call method dispatches by name
 * to library save and list, gallery copies and share sheets, answering with JSON strings. Data
 * flows the other way when a shared image is pushed into the page with evaluateJavascript, or when
 * picker results answer the pending file-chooser callback. Back navigation asks the page first and
 * finishes the activity only when the page does not handle it.
 */
package net.fenmeno.rip;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONObject;

/**
 * The Rip tool screen: the bundled web editor inside a WebView, behind the
 * "RipAndroid" bridge. Editor action requests are handled here: saving to the
 * library, copying to Pictures, and sending through an Android share sheet.
 */
public class MainActivity extends Activity {

    /**
     * Request code that ties picker results in onActivityResult to onShowFileChooser.
     */
    private static final int PICK = 1;
    private WebView web;
    /**
     * Chooser callback waiting for the picker's answer; null when no chooser is open.
     */
    private ValueCallback<Uri[]> pending;
    private Library lib;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The library sits in app-private storage, and its constructor creates the folder.
        lib = new Library(new File(getFilesDir(), "library"));
        web = new WebView(this);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);

        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // Runs after each page load, so a share that launched the app reaches the page
                // only once its script can receive it.
                handleShare(getIntent()); // a share may be what opened the app
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // <input type=file> tap → the system photo picker
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                      FileChooserParams p) {
                // An earlier chooser still waiting is answered as cancelled rather than left
                // hanging before it is replaced.
                if (pending != null) pending.onReceiveValue(null);
                pending = cb;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(i, "Open photo"), PICK);
                // Returning true tells the WebView that this code will call cb itself.
                return true;
            }
        });
        web.addJavascriptInterface(new Bridge(), "RipAndroid");

        web.setContentDescription("Rip editor");
        // keep the web UI clear of system bars and the keyboard
        web.setOnApplyWindowInsetsListener((v, in) -> {
            // Pads by the combined system-bar and keyboard insets; returning the insets unchanged
            // lets them keep propagating.
            Insets b = in.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.ime());
            v.setPadding(b.left, b.top, b.right, b.bottom);
            return in;
        });
        setContentView(web);
        web.loadUrl("file:///android_asset/www/index.html"); // bundled editor, offline

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 back gestures arrive through this dispatcher, and older versions go
            // through onBackPressed; both end in back().
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
    }

    private void back() {
        // The script result arrives as a JSON string, so only a page handler returning true keeps
        // the activity open; a missing handler yields false and the activity finishes.
        web.evaluateJavascript("window.__back ? window.__back() : false", v -> {
            if (!"true".equals(v)) finish();
        });
    }

    @Override public void onBackPressed() { back(); }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent so a later onPageFinished replays this share, not the launch
        // intent.
        setIntent(intent);
        handleShare(intent); // a share while open lands here
    }

    /** "Send photo to Rip": copy a shared image to the cache, then open it in the editor. */
    private void handleShare(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        Uri stream = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream == null) return;
        // Changing the action makes a reload or repeated onPageFinished skip this intent.
        intent.setAction(Intent.ACTION_MAIN); // handle this share only once
        try {
            File dir = new File(getCacheDir(), "incoming");
            dir.mkdirs();
            // One fixed file name, so each share overwrites the previous copy, and the page is
            // always told the data is JPEG.
            File tmp = new File(dir, "shared.jpg");
            try (InputStream in = getContentResolver().openInputStream(stream);
                 FileOutputStream out = new FileOutputStream(tmp)) {
                copy(in, out);
            }
            String b64 = Base64.getEncoder()
                    .encodeToString(Files.readAllBytes(tmp.toPath()));
            // Base64 output has no quote or backslash, so it can sit inside the single-quoted JS
            // string.
            web.evaluateJavascript("window.__openDataUrl && window.__openDataUrl('data:image/jpeg;base64,"
                    + b64 + "', 'shared')", null);
        } catch (Exception e) {
            // Failures only show a toast; the page is never called.
            toast("Couldn't open that photo");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == PICK && pending != null) {
            Uri[] out = null;
            if (res == RESULT_OK && data != null) {
                // With multiple selection the picks arrive in ClipData, while a single pick may
                // come only through getData; a cancel leaves out null, which tells the page
                // nothing was chosen.
                ClipData clip = data.getClipData();
                if (clip != null) {
                    out = new Uri[clip.getItemCount()];
                    for (int i = 0; i < out.length; i++) out[i] = clip.getItemAt(i).getUri();
                } else if (data.getData() != null) out = new Uri[]{data.getData()};
            }
            pending.onReceiveValue(out);
            // Cleared so the next chooser does not cancel an already answered callback.
            pending = null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks; the caller owns both streams and closes them.
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** JS bridge: call(name, payload) returns a JSON string, or {"__error": msg}
     *  on failure. */
    final class Bridge {
        @JavascriptInterface
        public String call(String name, String payload) {
            try {
                // A null or empty payload is read as an empty object.
                JSONObject p = new JSONObject(payload == null || payload.isEmpty()
                        ? "{}" : payload);
                JSONObject out = new JSONObject();
                switch (name) {
                    case "platform":
                        out.put("android", true);
                        return out.toString();

                    case "rip.list":
                        return lib.list().toString();

                    case "rip.save": { // checkpoint to the library: entry + gallery copy
                        File dir = lib.save(p);
                        toPictures(dir);
                        // dir is the gallery-relative location for display, and path is the
                        // library folder a later share can pass back.
                        out.put("dir", "Pictures/Rip/" + dir.getName());
                        out.put("path", dir.getAbsolutePath());
                        return out.toString();
                    }

                    // rip.blender takes exactly the rip.share path.
                    case "rip.blender":
                    case "rip.share": { // share the saved maps; save first if needed
                        // With dir given an existing entry is shared, otherwise the payload is
                        // saved first; either way the folder must resolve under the library root
                        // and hold rip.json, so a page-supplied path cannot point elsewhere.
                        File dir = p.has("dir") ? new File(p.getString("dir"))
                                                 : lib.save(p);
                        if (!lib.contains(dir) || !new File(dir, "rip.json").isFile()) {
                            throw new Exception("not a library texture");
                        }
                        // Only a newly saved entry gets a gallery copy here, because rip.save
                        // already copied existing ones.
                        if (!p.has("dir")) toPictures(dir);
                        share(dir);
                        out.put("dir", dir.getName());
                        return out.toString();
                    }

                    case "rip.reveal": // nothing to open; report success
                        out.put("ok", true);
                        return out.toString();

                    default:
                        throw new Exception("unknown " + name);
                }
            } catch (Exception e) {
                // Any exception, including bad JSON and unknown names, becomes {"__error":
                // message}, and a null message is sent as the text "null".
                return "{\"__error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
        }
    }

    private void toast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    /** mirror a library texture into Pictures/Rip via MediaStore */
    private void toPictures(File dir) throws Exception {
        for (File map : lib.maps(dir)) {
            ContentValues v = new ContentValues();
            // Names each gallery file by rip and map, e.g. "Brick 2_albedo.png" in
            // Pictures/Rip/Brick 2.
            v.put(MediaStore.Images.Media.DISPLAY_NAME, dir.getName() + "_" + map.getName());
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Rip/" + dir.getName());
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            // Stops at the first failed insert; maps copied before it stay in the gallery.
            if (uri == null) throw new Exception("no media store");
            try (OutputStream out = getContentResolver().openOutputStream(uri);
                 InputStream in = new FileInputStream(map)) {
                copy(in, out);
            }
        }
    }

    /** open the Android share sheet with the saved maps */
    private void share(File dir) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File map : lib.maps(dir)) {
            // The receiving app reads these FileProvider URIs through the read grant added below.
            uris.add(FileProvider.getUriForFile(this, "net.fenmeno.rip.files", map));
        }
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .putExtra(Intent.EXTRA_SUBJECT, "Rip texture: " + dir.getName())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Called from the bridge thread, so the chooser starts on the UI thread.
        runOnUiThread(() -> startActivity(Intent.createChooser(i, "Send texture")));
    }
}
