/*
 * Wraps the app context so that getExternalFilesDirs returns a device folder and a card folder,
 * with the card entry null while cardIn is false. Robolectric's StatFs shadow sets each folder's
 * free space. The tests check the 25 MB and 100 MB low-storage thresholds on the selected storage,
 * and the fallback to the device when the card is gone.
 */
package app.measure;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File device = new File(app.getCacheDir(), "device");
    private final File card = new File(app.getCacheDir(), "card");
    private boolean cardIn = true;
    /** A phone with a memory card; an unmounted card's entry is null, as Android gives it. */
    private final Context context = new ContextWrapper(app) {
        @Override
        public File[] getExternalFilesDirs(String type) {
            return new File[]{device, cardIn ? card : null};
        }
    };

    private static void freeMb(File dir, int mb) {
        // Each 4096-byte block is 1/256 MB, so mb * 256 blocks gives mb MB free. For example, 24
        // MB is 6144 blocks.
        ShadowStatFs.registerStats(dir, 1 << 20, mb * 256, mb * 256); // 4096-byte blocks
    }

    @Test
    public void storageIsLowBelow25And100FreeMbOnTheChosenStorage() {
        // The device has plenty of space, so only the card's free space decides the results.
        freeMb(device, 500);
        StorageUtils.setSelectedValue(context, card.getAbsolutePath());
        freeMb(card, 24);
        assertTrue(DeviceUtils.isStorageLow25(context));
        assertTrue(DeviceUtils.isStorageLow100(context));
        // Exactly 25 MB is no longer low for the 25 MB check, so that check is strictly below. It
        // is still low for the 100 MB check.
        freeMb(card, 25);
        assertFalse(DeviceUtils.isStorageLow25(context));
        assertTrue(DeviceUtils.isStorageLow100(context));
        freeMb(card, 100);
        assertFalse(DeviceUtils.isStorageLow100(context));
    }

    @Test
    public void theChosenStorageIsUsedWhilePresentElseTheDevicesOwn() {
        // With nothing selected, the device storage is used.
        assertEquals(device.getAbsolutePath(), StorageUtils.getStoragePath(context));
        StorageUtils.setSelectedValue(context, card.getAbsolutePath());
        assertEquals(card.getAbsolutePath(), StorageUtils.getStoragePath(context));
        // With the card entry now null, the selected card path is no longer offered and the device
        // storage is used again.
        cardIn = false;
        assertEquals(device.getAbsolutePath(), StorageUtils.getStoragePath(context));
    }
}
