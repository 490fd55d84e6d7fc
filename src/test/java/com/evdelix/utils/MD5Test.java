/*
 * Checks MD5.isFileMd5 on temporary files: it accepts the file's lowercase hex digest, rejects a
 * digest that differs only in its last digit, and gives false for a file that does not exist.
 */
package com.evdelix.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MD5Test {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 to a new file in the per-test temporary folder, which JUnit removes
     * afterwards, and returns the file's path.
     */
    private String write(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    @Test
    public void matchesTheFilesDigestAndOnlyThat() throws Exception {
        String path = write("hello");
        assertTrue(MD5.isFileMd5(path, "5d41402abc4b2a76b9719d911017c592"));
        assertFalse(MD5.isFileMd5(path, "5d41402abc4b2a76b9719d911017c593"));
        assertFalse(MD5.isFileMd5(path + ".missing", "5d41402abc4b2a76b9719d911017c592"));
    }

    /**
     * The expected digest starts with "00", so hex that drops leading zeros would be two
     * characters short and fail this.
     */
    @Test
    public void acceptsADigestWithLeadingZeros() throws Exception {
        // MD5("168") = 006f52e9102a8d3be2fe5614f42ba989
        assertTrue(MD5.isFileMd5(write("168"), "006f52e9102a8d3be2fe5614f42ba989"));
    }
}
