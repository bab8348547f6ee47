/*
 * Checks that FileStorageUtil.initDirectory lays out a per-user media tree under the app's
 * external files directory, and that a null context leaves its paths unset. The first test uses
 * the shared instance; the second builds its own.
 */
package com.quavenia.im.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileStorageUtilTest {

    @Test
    public void initDirectoryCreatesEveryMediaFolderOfTheUser() {
        Context context = RuntimeEnvironment.getApplication();
        FileStorageUtil storage = FileStorageUtil.getInstance();
        storage.initDirectory(context, "org#app", "u1");
        // The app key and the user id become two nested path segments, with the '#' kept as it is.
        File user = new File(context.getExternalFilesDir(""), "org#app/u1");
        assertEquals(new File(user, "image"), storage.getImageFilePath());
        assertEquals(new File(user, "image/thumbnail"), storage.getImageThumbnailFilePath());
        assertEquals(new File(user, "voice"), storage.getVoiceFilePath());
        assertEquals(new File(user, "video"), storage.getVideoFilePath());
        assertEquals(new File(user, "video/thumbnail"), storage.getVideoThumbnailFilePath());
        assertEquals(new File(user, "file"), storage.getOtherFilePath());
        // Only the deepest folders are checked; since a thumbnail folder exists only inside its
        // parent, the image and video folders must exist too.
        for (File dir : new File[]{storage.getImageThumbnailFilePath(), storage.getVoiceFilePath(),
                storage.getVideoThumbnailFilePath(), storage.getOtherFilePath()}) {
            assertTrue(dir + " exists", dir.isDirectory());
        }
    }

    @Test
    public void aNullContextSetsNothing() {
        // A new instance, because the shared one may already hold paths set by another test, which
        // would defeat the null checks.
        FileStorageUtil storage = new FileStorageUtil();
        storage.initDirectory(null, "org#app", "u1");
        assertNull(storage.getImageFilePath());
        assertNull(storage.getOtherFilePath());
    }
}
