/*
 * Stores texture rips on disk under one root folder, one subfolder per rip holding up to four PNG
 * maps plus a rip.json metadata file. save decodes PNG data URLs from a JSON payload into a fresh
 * folder named through clean and newDir, then writes the metadata. list reads back every subfolder
 * that has rip.json, newest first, each with an inline albedo thumbnail. maps reports which of the
 * fixed map files a folder holds, and contains checks that a path resolves inside the root.
 */
package net.fenmeno.rip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** On-disk texture library: each rip is a folder of PNGs + rip.json. */
final class Library {
    /**
     * Map names in the order maps returns them; save accepts only these names with a .png suffix.
     */
    static final String[] MAPS = {"albedo", "normal", "roughness", "height"};
    final File root;

    Library(File root) { this.root = root; root.mkdirs(); }

    /**
     * Runs of separators, wildcard or reserved characters and newlines become one space,
     * whitespace collapses, and the result is cut to 60 characters, so "a/b:c" gives "a b c";
     * null, empty, "." and ".." fall back to "texture".
     */
    static String clean(String s) {
        String c = s == null ? "" : s.replaceAll("[\\\\/:*?\"<>|\\r\\n]+", " ")
                .replaceAll("\\s+", " ").trim();
        if (c.length() > 60) c = c.substring(0, 60).trim();
        if (c.isEmpty() || c.equals(".") || c.equals("..")) c = "texture";
        return c;
    }

    File newDir(String name) {
        String base = clean(name);
        File d = new File(root, base);
        int n = 2;
        // Appends a counter from 2 until the name is unused, e.g. "Brick", then "Brick 2", then
        // "Brick 3"; the folder is only picked here, not created.
        while (d.exists()) { d = new File(root, base + " " + n); n++; }
        return d;
    }

    /** payload: {name, meta, files:{<map>.png: dataURL}} → saved dir. */
    File save(JSONObject p) throws IOException, JSONException {
        JSONObject files = p.optJSONObject("files");
        // Only albedo is required; the other three maps are optional.
        if (files == null || !files.has("albedo.png")) throw new IOException("nothing to save");
        File dir = newDir(p.optString("name"));
        // Fails if the folder appeared after newDir picked it, or cannot be created.
        if (!dir.mkdirs()) throw new IOException("can't make " + dir);
        Iterator<String> it = files.keys();
        try {
            while (it.hasNext()) {
                String key = it.next();
                // Any other key is skipped without error.
                if (!key.matches("(albedo|normal|roughness|height)\\.png")) continue;
                String b64 = files.getString(key);
                if (!b64.startsWith("data:image/png;base64,")) throw new IOException("bad image data for " + key);
                try (FileOutputStream out = new FileOutputStream(new File(dir, key))) {
                    // The decoder throws IllegalArgumentException on malformed base64, which the
                    // catch below also handles.
                    out.write(Base64.getDecoder().decode(b64.substring("data:image/png;base64,".length())));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // A bad map removes the half-written folder, so no hidden entry takes the name.
            for (File f : maps(dir)) f.delete();
            dir.delete();
            throw e;
        }
        JSONObject meta = p.optJSONObject("meta");
        if (meta == null) meta = new JSONObject();
        // The stored name is the real folder name, which may carry newDir's counter suffix.
        meta.put("name", dir.getName());
        Files.write(new File(dir, "rip.json").toPath(),
                meta.toString(1).getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** path-traversal guard: dir must live under root */
    boolean contains(File dir) {
        try {
            String rootP = root.getCanonicalPath(), dirP = dir.getCanonicalPath();
            // Canonical paths resolve ".." and symlinks first; the trailing separator stops a
            // sibling such as "library2" from matching "library". The root itself counts as
            // inside.
            return dirP.equals(rootP) || dirP.startsWith(rootP + File.separator);
        } catch (IOException e) { return false; }
    }

    List<File> maps(File dir) {
        List<File> out = new ArrayList<>();
        for (String m : MAPS) { File f = new File(dir, m + ".png"); if (f.isFile()) out.add(f); }
        return out;
    }

    /** library listing: rip.json meta + dir + albedo data-URL thumb, newest first */
    JSONArray list() throws IOException, JSONException {
        List<File> dirs = new ArrayList<>();
        File[] kids = root.listFiles();
        if (kids != null) for (File d : kids) if (new File(d, "rip.json").isFile()) dirs.add(d);
        // Descending by rip.json modification time.
        dirs.sort((a, b) -> Long.compare(new File(b, "rip.json").lastModified(),
                new File(a, "rip.json").lastModified()));
        JSONArray out = new JSONArray();
        for (File d : dirs) {
            // A malformed or unreadable rip.json drops only that entry instead of failing the
            // whole listing.
            try {
                JSONObject m = new JSONObject(new String(
                        Files.readAllBytes(new File(d, "rip.json").toPath()), StandardCharsets.UTF_8));
                File alb = new File(d, "albedo.png");
                m.put("dir", d.getAbsolutePath());
                // The thumbnail is the whole albedo file in base64, or an empty string when
                // albedo.png is missing.
                m.put("thumb", alb.isFile()
                        ? "data:image/png;base64," + Base64.getEncoder()
                                .encodeToString(Files.readAllBytes(alb.toPath())) : "");
                out.put(m);
            } catch (JSONException | IOException ignore) { /* skip broken entries */ }
        }
        return out;
    }
}
