/*
 * Drives MainActivity under Robolectric through the WebView it places as the first child of the
 * content view, and calls the "RipAndroid" bridge object directly instead of going through page
 * JavaScript. Every test calls start first, because the helpers read the controller, activity and
 * web fields it sets. The save payloads come from payload, so later calls in a test can reuse a
 * texture name and observe how clashes, failures and library listing behave.
 */
package net.fenmeno.rip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Each job of the Rip screen, through MainActivity and the bridge it registers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String URL = "file:///android_asset/www/index.html";
    static final String PNG = "data:image/png;base64,AQID"; // the bytes 1, 2, 3

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // This assumes the activity's WebView is the first child of android.R.id.content.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The bridge's call takes a call name and a JSON string and always answers with a JSON string.
     * Failures come back as an object with an "__error" key, not as a thrown exception.
     */
    private String call(String name, String payload) {
        return ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("RipAndroid"))
                .call(name, payload);
    }

    /**
     * The payload describes one texture named name, with a single albedo.png map holding PNG.
     */
    private static String payload(String name) throws JSONException {
        return new JSONObject().put("name", name).put("meta", new JSONObject().put("width", 1))
                .put("files", new JSONObject().put("albedo.png", PNG)).toString();
    }

    /**
     * This builds the intent another app sends when it shares one JPEG into Rip.
     */
    private static Intent shared(Uri photo) {
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo);
    }

    @Test
    public void startLoadsBundledEditorWithBridge() throws Exception {
        start(null);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        activity.getAssets().open("www/index.html").close();
        assertTrue(shadowOf(web).getJavascriptInterface("RipAndroid") instanceof MainActivity.Bridge);
    }

    @Test
    public void pickerAnswersEachRequestOnce() {
        start(null);
        List<Uri[]> answers = new ArrayList<>();
        // Returning true means the activity now owns the callback and must answer it exactly once.
        // The request reaches the user as a chooser that wraps a GET_CONTENT intent.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        // A new request arriving while one is pending answers the old one with null.
        assertNull(answers.get(0)); // the earlier request is cancelled
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://photos/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://photos/2")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // The same chooser intent is reused because Robolectric matches the result to the request
        // it started. A ClipData with two items yields both URIs, in order.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://photos/1"), Uri.parse("content://photos/2")},
                answers.get(1));

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.size());
        // A cancelled pick still answers with null, so three requests produce exactly three
        // answers.
        assertNull(answers.get(2));
    }

    @Test
    public void sharedPhotoOpensOnceAtLaunchAndWhileOpen() {
        Uri photo = Uri.parse("content://photos/1");
        start(shared(photo));
        // The stream is registered only after launch, so the shared photo must be read no earlier
        // than when the page finishes loading.
        shadowOf(activity.getContentResolver())
                .registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(new byte[]{1, 2, 3}));
        String open = "__openDataUrl('data:image/jpeg;base64,AQID', 'shared')";
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, URL);
        // The page is told to open the photo as a data URL that keeps the JPEG type, tagged
        // 'shared'.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(open));

        web.evaluateJavascript("reloaded", null);
        client.onPageFinished(web, URL);
        // A second page load does not open the photo again, so a launch share is handled only
        // once.
        assertEquals("reloaded", shadowOf(web).getLastEvaluatedJavascript());

        controller.newIntent(shared(photo));
        // A share that arrives while the activity is open is sent to the page at once, without
        // waiting for a page load.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(open));

        controller.newIntent(shared(Uri.parse("content://photos/gone")));
        // A URI with no registered stream cannot be read, so the user gets a toast instead.
        assertEquals("Couldn't open that photo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesLibraryAndPictures() throws Exception {
        start(null);
        JSONObject out = new JSONObject(call("rip.save", payload("Brick")));
        // The result gives the public Pictures folder as "dir" and the private library folder
        // under filesDir as "path".
        assertEquals("Pictures/Rip/Brick", out.getString("dir"));
        File dir = new File(out.getString("path"));
        assertEquals(new File(activity.getFilesDir(), "library/Brick"), dir);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dir, "albedo.png").toPath()));
        ContentValues v = shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues();
        // Each map is also inserted into MediaStore, with the texture name prefixed to the file
        // name.
        assertEquals("Brick_albedo.png", v.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/Rip/Brick", v.getAsString(MediaStore.Images.Media.RELATIVE_PATH));

        File again = new File(new JSONObject(call("rip.save", payload("Brick"))).getString("path"));
        assertEquals("Brick 2", new JSONObject(new String(
                Files.readAllBytes(new File(again, "rip.json").toPath()))).getString("name"));
    }

    @Test
    public void saveRefusesMissingOrBadMapsAndLeavesNoFolder() throws Exception {
        start(null);
        // A payload without files is refused.
        assertEquals("{\"__error\":\"nothing to save\"}", call("rip.save", "{\"name\":\"Brick\"}"));
        // Getting plain "Brick" here proves the refused save left no folder behind.
        assertEquals("Pictures/Rip/Brick",
                new JSONObject(call("rip.save", payload("Brick"))).getString("dir"));
        JSONObject bad = new JSONObject(payload("Brick"));
        // A JPEG data URL under a .png name is rejected.
        bad.getJSONObject("files").put("normal.png", "data:image/jpeg;base64,AQID");
        assertEquals("{\"__error\":\"bad image data for normal.png\"}", call("rip.save", bad.toString()));
        bad = new JSONObject(payload("Stone"));
        // Undecodable base64 also fails. The save of "Stone" just after gets the unsuffixed name,
        // so nothing was left on disk.
        bad.getJSONObject("files").put("normal.png", "data:image/png;base64,%%");
        assertTrue(call("rip.save", bad.toString()).startsWith("{\"__error\""));
        assertEquals("Pictures/Rip/Stone",
                new JSONObject(call("rip.save", payload("Stone"))).getString("dir"));
    }

    @Test
    public void listIsNewestFirstWithThumb() throws Exception {
        start(null);
        File old = new File(new JSONObject(call("rip.save", payload("Old"))).getString("path"));
        call("rip.save", payload("New"));
        // Old's rip.json is backdated so the order does not depend on how quickly the two saves
        // ran.
        assertTrue(new File(old, "rip.json").setLastModified(1000));
        JSONArray list = new JSONArray(call("rip.list", null));
        assertEquals("New", list.getJSONObject(0).getString("name"));
        assertEquals(old.getAbsolutePath(), list.getJSONObject(1).getString("dir"));
        // The thumbnail is the saved albedo returned as the same data URL.
        assertEquals(PNG, list.getJSONObject(1).getString("thumb"));
    }

    @Test
    public void shareSendsLibraryMapsThroughChooser() throws Exception {
        start(null);
        String path = new JSONObject(call("rip.save", payload("Brick"))).getString("path");
        // Share takes an absolute library path and answers with only the folder name.
        assertEquals("{\"dir\":\"Brick\"}", call("rip.share", new JSONObject().put("dir", path).toString()));
        Intent send = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The maps are exposed as content URIs whose path mirrors library/Brick under the app's
        // own authority. The intent also grants read permission.
        assertEquals(Uri.parse("content://net.fenmeno.rip.files/library/Brick/albedo.png"),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).get(0));
        assertEquals("Rip texture: Brick", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Sharing an already saved texture adds no new MediaStore insert.
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());

        // without a dir, blender saves (and copies to Pictures) first
        assertEquals("{\"dir\":\"Brick 2\"}", call("rip.blender", payload("Brick")));
        assertEquals(2, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());

        String outside = new JSONObject().put("dir", activity.getFilesDir().getPath()).toString();
        // filesDir itself is not inside the library, so share refuses it.
        assertEquals("{\"__error\":\"not a library texture\"}", call("rip.share", outside));
    }

    @Test
    public void otherCallsAndEmptyPayloads() {
        start(null);
        assertEquals("{\"android\":true}", call("platform", null));
        // An empty payload is accepted, and rip.reveal simply answers ok.
        assertEquals("{\"ok\":true}", call("rip.reveal", ""));
        assertEquals("{\"__error\":\"unknown rip.nope\"}", call("rip.nope", "{}"));
    }

    @Test
    public void backAsksThePageFirst() {
        start(null);
        // Back first asks the page through JavaScript. An answer of "true" means the page handled
        // it, so the activity stays open, while "false" lets it finish.
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
