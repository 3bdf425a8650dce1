/*
 * Checks Library's three rules: any name becomes one usable folder name, a taken name gets the
 * next free numbered suffix, and only paths inside the root count as members.
 */
package net.fenmeno.rip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cleanMakesOneSafeFolderName() {
        assertEquals("a b c", Library.clean("a/b: c"));
        assertEquals("texture", Library.clean(null));
        assertEquals("texture", Library.clean(".."));
        // An over-long name is shortened: this 63-character input comes back as its first 59
        // characters, with the trailing word dropped.
        assertEquals("x".repeat(59), Library.clean("x".repeat(59) + " yyy"));
    }

    @Test
    public void newDirSuffixesClashes() {
        Library lib = new Library(tmp.getRoot());
        // newDir only picks a name and does not create the folder, so each folder is created here
        // to make the next call see a clash.
        assertTrue(lib.newDir("Brick").mkdirs());
        File second = lib.newDir("Brick");
        assertEquals("Brick 2", second.getName());
        assertTrue(second.mkdirs());
        assertEquals("Brick 3", lib.newDir("Brick").getName());
    }

    @Test
    public void containsOnlyWhatIsUnderRoot() {
        File root = new File(tmp.getRoot(), "library");
        Library lib = new Library(root);
        assertTrue(lib.contains(new File(root, "Brick")));
        // The ".." entry sits under root on paper but leads outside it, so contains must judge the
        // resolved location.
        assertFalse(lib.contains(new File(root, "..")));
        assertFalse(lib.contains(new File(tmp.getRoot(), "library2")));
    }
}
