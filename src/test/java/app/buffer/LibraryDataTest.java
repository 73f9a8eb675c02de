/*
 * Checks data helpers with plain assertions: the size table's per-key lists and how it merges
 * them, sorting and array-to-buffer wrapping in DisplayUtil, the parallel lists kept by the shader
 * location record, and the names and value types of vendor capture-request keys. Each test builds
 * its own objects, so no state passes between tests. Only the three size constants are shared.
 */
package app.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import app.camera.hdrmode.HdrVideoModeKeys;
import app.camera.hdrmode.VideoModeValues;
import app.camera.samsungparams.SamsungRequestKeys;
import app.camera.vendorparams.VendorRequestKeys;

/**
 * The tables, buffers and keys no screen uses yet.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryDataTest {

    static final Size HD = new Size(1280, 720);
    static final Size FULL_HD = new Size(1920, 1080);
    static final Size VGA = new Size(640, 480);

    @Test
    public void sizeTableKeepsEachKeysListsAndMergesThem() {
        // "back" is registered with addKey and "front" is not, so the same calls show what the
        // table does for a registered key and for an unregistered one.
        SizeTable table = new SizeTable();
        table.addKey("back");
        table.addFirstAndThirdSizes("back", FULL_HD);
        table.addSecondSize("back", VGA);
        table.addFourthSize("back", HD);
        table.addFirstSize("front", HD);

        assertEquals(Arrays.asList(FULL_HD), table.getFirstSizes("back"));
        // The merged list holds each size from all four lists. Here it comes back smallest first
        // (VGA, HD, FULL_HD), although FULL_HD was added first.
        assertEquals(Arrays.asList(VGA, HD, FULL_HD), table.getAllSizes("back"));
        // addFirstSize on the unregistered "front" stored nothing. The getter hands back the
        // table's shared empty list itself, so callers must not add to it.
        assertSame(table.emptySizes, table.getFirstSizes("front"));
        assertTrue(table.getAllSizes("front").isEmpty());

        // Copying a key copies its four lists under the new key. Copying a key that was never
        // added does nothing, so "copy" is the only key that joins the list.
        table.copyKey("back", "copy");
        table.copyKey("missing", "none");
        assertEquals(Arrays.asList(FULL_HD), table.getThirdSizes("copy"));
        assertEquals(Arrays.asList(HD), table.getFourthSizes("copy"));
        assertEquals(Arrays.asList("back", "copy"), table.keys);

        // After clear, even a registered key's lists read as empty.
        table.clear();
        assertTrue(table.getSecondSizes("back").isEmpty());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void displayUtilSortsReadsBackAndConverts() {
        // 1440x1080 lies between HD and FULL_HD in both width and area, so it tests the middle of
        // the order and not just the ends.
        ArrayList<Size> sizes = new ArrayList<>(Arrays.asList(FULL_HD, VGA, new Size(1440, 1080), HD));
        DisplayUtil.sortAscending(sizes);
        assertEquals(Arrays.asList(VGA, HD, new Size(1440, 1080), FULL_HD).toString(), sizes.toString());
        DisplayUtil.sortDescending(sizes);
        assertEquals(Arrays.asList(FULL_HD, new Size(1440, 1080), HD, VGA).toString(), sizes.toString());

        // The wrapped buffer comes back at position 0, so it can be read from the start without a
        // flip.
        FloatBuffer floats = DisplayUtil.toFloatBuffer(new float[]{1f, -2.5f});
        assertEquals(0, floats.position());
        assertEquals(-2.5f, floats.get(1), 0f);
        IntBuffer ints = DisplayUtil.toIntBuffer(new int[]{7, 9});
        assertEquals(9, ints.get(1));
        ShortBuffer shorts = DisplayUtil.toShortBuffer(new short[]{3, 4});
        assertEquals(4, shorts.get(1));

        // 480 dpi is three pixels a dp.
        assertEquals(100f, DisplayUtil.pxToDp(300f), 0.001f);
    }

    @Test
    public void spectrumDataKeepsEveryListInLine() {
        SpectrumData data = new SpectrumData();
        // Key 5 gets locations 1 to 4 and 6 as its LUT block index. A plain record has no log,
        // float or int block, and those read -1.
        data.putRecord(5, 1, 2, 3, 4, 6, 7);
        // The extended record for key 8 takes four locations (11 to 14), then index and binding
        // pairs for the log, float and int blocks (15 to 20). It has no LUT block, so that reads
        // -1.
        data.putExtendedRecord(8, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20);

        assertEquals(3, data.getPositionLocation(5));
        assertEquals(6, data.getLutBlockIndex(5));
        assertEquals(-1, data.getLogBlockIndex(5));
        assertEquals(14, data.getTexCoordLocation(8));
        assertEquals(17, data.getFloatBlockIndex(8));
        assertEquals(19, data.getIntBlockIndex(8));
        assertEquals(-1, data.getLutBlockIndex(8));
        // Both record kinds append to all twelve lists, so each list holds two entries and one
        // position indexes a record across all of them.
        for (ArrayList<Integer> list : Arrays.asList(data.mvpLocations, data.texMatrixLocations,
                data.positionLocations, data.texCoordLocations, data.logBlockIndices, data.logBlockBindings,
                data.lutBlockIndices, data.lutBlockBindings, data.floatBlockIndices, data.floatBlockBindings,
                data.intBlockIndices, data.intBlockBindings)) {
            assertEquals(2, list.size());
        }
        // A key that was never put is not found, and reading it fails with an index exception
        // instead of returning a default.
        try {
            data.getMvpLocation(9);
            throw new AssertionError("an unknown key has no record");
        } catch (IndexOutOfBoundsException expected) {
            // indexOfKey gives -1
        }
    }

    /**
     * The public key class exposes only the name, so the value type is read by reflection from the
     * key's native counterpart.
     */
    static Class<?> typeOf(CaptureRequest.Key<?> key) throws Exception {
        Object nativeKey = key.getClass().getMethod("getNativeKey").invoke(key);
        return (Class<?>) nativeKey.getClass().getMethod("getType").invoke(nativeKey);
    }

    @Test
    public void vendorKeysAreBuiltWithTheirNamesAndTypes() throws Exception {
        assertEquals("org.quic.camera2.streamconfigs.HDRVideoMode", HdrVideoModeKeys.hdrVideoMode.getName());
        assertEquals(byte.class, typeOf(HdrVideoModeKeys.hdrVideoMode));
        // The two hdrVideoMode keys share one name but differ in type: the primitive byte in
        // HdrVideoModeKeys, and the boxed Byte in VendorRequestKeys.
        assertEquals(HdrVideoModeKeys.hdrVideoMode.getName(), VendorRequestKeys.hdrVideoMode.getName());
        assertEquals(Byte.class, typeOf(VendorRequestKeys.hdrVideoMode));
        int keys = 0;
        // Each public static field must hold a non-null key named after the field behind the fixed
        // prefix, and there must be exactly six such keys.
        for (Field field : SamsungRequestKeys.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                CaptureRequest.Key<?> key = (CaptureRequest.Key<?>) field.get(null);
                assertNotNull(field.getName(), key);
                assertEquals("samsung.android.control." + field.getName(), key.getName());
                keys++;
            }
        }
        assertEquals(6, keys);
        assertEquals(boolean.class, typeOf(SamsungRequestKeys.videoBeautyFace));
        // The two mode constants unbox to 0 and 2.
        assertArrayEquals(new Byte[]{0, 2}, new Byte[]{VideoModeValues.zeroValue, VideoModeValues.twoValue});
    }
}
