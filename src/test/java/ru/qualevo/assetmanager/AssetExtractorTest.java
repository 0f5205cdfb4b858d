/*
 * Checks AssetExtractor.ExtractFiles against a jar built fresh in a temporary folder, holding a
 * 10000-byte binary entry, a short text entry and an empty directory entry. The tests expect the
 * following: each listed entry lands at the output path in the same array position, no '.tmp' file
 * is left and the progress count is two; a missing or directory entry makes the call throw with a
 * message starting 'Entry'; and an already canceled progress throws CancellationException and
 * writes nothing.
 */
package ru.qualevo.assetmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class AssetExtractorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] big = new byte[10000];
    private final byte[] small = "small asset".getBytes();

    private String apk() throws Exception {
        // Each byte is i cast to byte, so the values run 0 to 127, then -128 to -1, repeating
        // every 256 bytes; a wrong offset or a lost chunk would change the compared array.
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        File apk = folder.newFile("game.apk");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(apk));
        jar.putNextEntry(new JarEntry("assets/big.bin"));
        jar.write(big);
        jar.putNextEntry(new JarEntry("assets/small.txt"));
        jar.write(small);
        jar.putNextEntry(new JarEntry("assets/dir/"));
        // Closing writes the zip's central directory, without which the file cannot be read back
        // as a jar.
        jar.close();
        return apk.getPath();
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    @Test
    public void extractsEachEntryToItsPath() throws Exception {
        ExtractionProgress progress = new ExtractionProgress();
        AssetExtractor.ExtractFiles(apk(), new String[]{"assets/big.bin", "assets/small.txt"},
                new String[]{path("big.bin"), path("small.txt")}, 1024, progress);

        assertArrayEquals(big, Files.readAllBytes(new File(path("big.bin")).toPath()));
        assertArrayEquals(small, Files.readAllBytes(new File(path("small.txt")).toPath()));
        assertFalse(new File(path("big.bin.tmp")).exists());
        assertFalse(new File(path("small.txt.tmp")).exists());
        assertEquals(2, progress.GetExtractedCount());
    }

    @Test
    public void missingOrDirectoryEntryFailsTheCall() throws Exception {
        String apk = apk();
        // Each bad entry follows the valid small.txt, so the call must fail even when an earlier
        // entry is good.
        for (String entry : new String[]{"assets/none.bin", "assets/dir/"}) {
            try {
                AssetExtractor.ExtractFiles(apk, new String[]{"assets/small.txt", entry},
                        new String[]{path("small.txt"), path("out")}, 1024, new ExtractionProgress());
                // fail throws AssertionError, which is an Error, so the catch of Exception below
                // does not swallow it.
                fail(entry);
            } catch (Exception e) {
                // A null message would throw a NullPointerException here, so the exception must
                // carry a text starting with 'Entry'.
                assertTrue(e.getMessage(), e.getMessage().startsWith("Entry"));
            }
            assertFalse(new File(path("out")).exists());
        }
    }

    @Test
    public void canceledProgressExtractsNothing() throws Exception {
        ExtractionProgress progress = new ExtractionProgress();
        progress.Cancel();
        try {
            AssetExtractor.ExtractFiles(apk(), new String[]{"assets/big.bin"}, new String[]{path("big.bin")}, 1024, progress);
            fail();
        } catch (CancellationException expected) {
            assertFalse(new File(path("big.bin")).exists());
            assertFalse(new File(path("big.bin.tmp")).exists());
            assertEquals(0, progress.GetExtractedCount());
        }
    }
}
