/*
 * Checks under Robolectric the methods MyNativeActivity offers the native side: storage folder
 * getters, wake lock, URL opening and CopyResources, plus Decompress. Each call goes through
 * fromNative, which runs it on a new thread and blocks for the result. The CopyResources tests
 * plant a file named hash in the external files folder and compare it with the packaged R.raw.hash
 * resource to decide which return code to expect.
 */
package syrilio.sunvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MyNativeActivityTest {
    /**
     * The activity is built without running its lifecycle, and JUnit creates a fresh test
     * instance, and so a fresh activity, for each test method.
     */
    private final MyNativeActivity activity = Robolectric.buildActivity(MyNativeActivity.class).get();

    // The native side's calls come from its own thread
    private static <T> T fromNative(Callable<T> call) throws Exception {
        // FutureTask.get rethrows anything the call throws, wrapped in an ExecutionException, so a
        // throwing method fails the test.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }

    /**
     * Writing this file lets a test choose whether CopyResources sees a stored hash that matches
     * the packaged one.
     */
    private void writeHash(byte[] hash) throws Exception {
        Files.write(new File(activity.GetExternalFilesDir(), "hash").toPath(), hash);
    }

    private byte[] packagedHash() throws Exception {
        return activity.getResources().openRawResource(R.raw.hash).readAllBytes();
    }

    @Test
    public void storageFoldersExist() throws Exception {
        for (Callable<String> get : new Callable[] {activity::GetInternalCacheDir, activity::GetInternalFilesDir,
                activity::GetExternalCacheDir, activity::GetExternalFilesDir}) {
            String dir = fromNative(get);
            // The path doubles as the failure message, so a failed check shows which folder was
            // wrong.
            assertTrue(dir, dir.contains("syrilio.sunvox") && new File(dir).isDirectory());
        }
    }

    @Test
    public void wakeLockIsHeldUntilUnlocked() throws Exception {
        fromNative(activity::WakeLock);
        // getLatestWakeLock returns the most recently made lock, so WakeUnlock has to release the
        // same lock that WakeLock acquired.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        fromNative(activity::WakeUnlock);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void openUrlStartsView() throws Exception {
        // Robolectric records started activities rather than launching them, so the intent can be
        // read back afterwards.
        assertEquals(0, (int) fromNative(() -> activity.OpenURL("https://example.org/")));
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/", intent.getDataString());
    }

    @Test
    public void freshInstallIsRefusedAndUnpacksNothing() throws Exception {
        assertEquals(100, (int) fromNative(activity::CopyResources));
        // The folder must stay completely empty, so not even a hash file may be written.
        assertEquals(0, new File(activity.GetExternalFilesDir()).list().length);
    }

    @Test
    public void packagedHashInPlaceNeedsNoLicence() throws Exception {
        writeHash(packagedHash());
        assertEquals(0, (int) fromNative(activity::CopyResources));
    }

    @Test
    public void changedOrShortHashAsksAgain() throws Exception {
        byte[] hash = packagedHash();
        // Both a one-byte change and a copy cut to 31 bytes must count as mismatches.
        hash[0]++;
        writeHash(hash);
        assertEquals(100, (int) fromNative(activity::CopyResources));
        writeHash(Arrays.copyOf(packagedHash(), 31));
        assertEquals(100, (int) fromNative(activity::CopyResources));
    }

    @Test
    public void decompressUnpacksFiles() throws Exception {
        File dir = new File(activity.GetInternalFilesDir(), "unzip");
        // R.raw.files holds data/info.txt, which checks that nested parent folders get created.
        assertTrue(new Decompress(activity.getResources().openRawResource(R.raw.files), dir + "/").unzip());
        assertEquals("Files unpacked by CopyResources.\n", Files.readString(new File(dir, "readme.txt").toPath()));
        assertEquals("Bundled data.\n", Files.readString(new File(dir, "data/info.txt").toPath()));
        // A broken unpack is reported, so CopyResources keeps the hash unwritten and retries
        byte[] cut = Arrays.copyOf(activity.getResources().openRawResource(R.raw.files).readAllBytes(), 60);
        assertFalse(new Decompress(new ByteArrayInputStream(cut), dir + "/").unzip());
    }
}
