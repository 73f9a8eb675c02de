/*
 * Writes synthetic samples into SampleBuffer, main samples with flag 1 and extra samples with flag
 * 0, and reads them back slot by slot. Main writes fill the active slot until a sample no longer
 * fits, then switch to the other slot. A slot must be drained by reading before it takes samples
 * again. Extra samples follow the main stream's slot boundaries. Each test checks what the writes
 * and reads return along with the buffer's fields for fullness, active slot, boundaries and read
 * limit.
 */
package app.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/**
 * The two-slot store's rules. At (1 kHz, 1 fps, 0, 8 kbit/s) a main slot holds 125,000 bytes and
 * an extra slot 10,000.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleBufferTest {

    final SampleBuffer buffer = new SampleBuffer(1, 1, 0, 8);

    static MediaCodec.BufferInfo info(int size, long us, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, us, flags);
        return info;
    }

    int write(int size, long us) {
        byte[] data = new byte[size];
        // The first byte carries the timestamp's low byte, so a read can confirm it got the right
        // sample.
        data[0] = (byte) us;
        return buffer.writeSample(ByteBuffer.wrap(data), info(size, us, 1));
    }

    int writeExtra(int size, long us) {
        return buffer.writeExtraSample(ByteBuffer.wrap(new byte[size]), info(size, us, 0));
    }

    @Test
    public void fullSlotSwitchesToTheOtherAndBothFullDropTheSample() {
        // Slot 0 holds the samples at 10 and 20 (100,000 bytes). The third would bring it to
        // 150,000, over 125,000, so slot 0 is marked full with boundary 30 and that sample goes to
        // slot 1.
        assertEquals(1, write(50000, 10));
        assertEquals(1, write(50000, 20));
        assertEquals(1, write(50000, 30));
        assertTrue(buffer.buffer0Full);
        assertEquals(1, buffer.activeSlot);
        assertEquals(30, buffer.boundaryUs0);

        assertEquals(1, write(50000, 40));
        // At 50, slot 1 would also overflow while slot 0 is still undrained, so the sample is
        // dropped, the write returns 0 and slot 1 is marked full.
        assertEquals(0, write(50000, 50));
        assertTrue(buffer.buffer1Full);
        assertEquals(1, buffer.activeSlot);
        // The full active slot is not written over until it is drained.
        assertEquals(0, write(1000, 60));

        MediaCodec.BufferInfo read = new MediaCodec.BufferInfo();
        ByteBuffer first = buffer.readSample(read, 0);
        assertEquals(50000, read.size);
        assertEquals(10, read.presentationTimeUs);
        // The first byte read back is the 10 written for timestamp 10.
        assertEquals(10, first.get(read.offset));
        buffer.readSample(read, 0);
        assertEquals(20, read.presentationTimeUs);
        assertEquals(50000, read.offset);
        // Null marks the end of slot 0, and its full flag is cleared, which frees it for writing.
        assertNull(buffer.readSample(read, 0));
        assertFalse(buffer.buffer0Full);

        buffer.readSample(read, 1);
        assertEquals(50000, read.size);
        assertEquals(30, read.presentationTimeUs);
        buffer.readSample(read, 1);
        assertNull(buffer.readSample(read, 1));
        // Once both slots are drained, writing resumes in slot 1, which is still the active slot.
        assertEquals(1, write(1000, 70));
        assertEquals(1, buffer.activeSlot);
    }

    @Test
    public void finishFlipsTheActiveSlotAndIgnoresLaterSamples() {
        write(1000, 10);
        write(1000, 20);

        // finish closes the active slot 0 even though it still has room.
        buffer.finish();
        assertTrue(buffer.buffer0Full);
        // The later write still returns 1, but slot 0 reads back only the samples written before
        // finish.
        assertEquals(1, write(1000, 30));

        MediaCodec.BufferInfo read = new MediaCodec.BufferInfo();
        assertEquals(buffer.buffer0, buffer.readSample(read, 0));
        assertEquals(10, read.presentationTimeUs);
        buffer.readSample(read, 0);
        assertEquals(20, read.presentationTimeUs);
        assertNull(buffer.readSample(read, 0));
    }

    @Test
    public void extraStreamWaitsForAKeyFrameAndReadsUpToTheLimit() {
        // Before any main sample has been written, the extra sample is not stored.
        writeExtra(100, 500);
        assertEquals(0, buffer.extraBuffer0.position());

        write(1000, 1000);
        assertEquals(1, writeExtra(100, 1000));
        assertEquals(1, writeExtra(100, 2000));
        assertEquals(1, writeExtra(100, 1_500_000));
        // 100 + 100 + 100 + 9,800 is 10,100 bytes, over the 10,000-byte extra slot, and this write
        // returns 11 instead of 1.
        assertEquals(11, writeExtra(9800, 1_600_000));

        // finish puts the limit one frame step (1,000,000 µs at 1 fps) past the last main sample.
        buffer.finish();
        buffer.finishExtra();
        // The limit is the last main sample, 1,000 µs, plus one frame step of 1,000,000 µs.
        assertEquals(1_001_000, buffer.readLimitUs);
        MediaCodec.BufferInfo read = new MediaCodec.BufferInfo();
        assertEquals(buffer.extraBuffer0, buffer.readExtraSample(read, 0));
        assertEquals(1000, read.presentationTimeUs);
        buffer.readExtraSample(read, 0);
        assertEquals(2000, read.presentationTimeUs);
        assertEquals(100, read.offset);
        // The sample at 1,500,000 µs lies past the limit and is not read. After the end, the slot
        // is no longer full and takes new samples.
        assertNull(buffer.readExtraSample(read, 0));
        assertFalse(buffer.extraBuffer0Full);
        assertEquals(1, writeExtra(100, 60000));
    }

    /** Opens the extra stream with a sample at 1,000 µs, then fills main slot 0 until it flips at 4,000 µs. */
    void extraSampleThenMainFlip() {
        // With 1,000 bytes and two 60,000-byte samples, slot 0 holds 121,000 bytes. The third
        // 60,000-byte sample would pass 125,000, so it flips the slot at 4,000 µs.
        write(1000, 1000);
        assertEquals(1, writeExtra(100, 1000));
        write(60000, 2000);
        write(60000, 3000);
        write(60000, 4000);
        assertEquals(1, buffer.activeSlot);
    }

    @Test
    public void finishExtraClosesTheExtraSlotBeingWritten() {
        extraSampleThenMainFlip();

        // finishExtra closes extra slot 0, which was still being written after the main stream
        // moved on, so its sample becomes readable.
        buffer.finishExtra();
        MediaCodec.BufferInfo read = new MediaCodec.BufferInfo();
        assertEquals(buffer.extraBuffer0, buffer.readExtraSample(read, 0));
        assertEquals(1000, read.presentationTimeUs);
    }

    @Test
    public void extraStreamBackInAnUndrainedSlotDropsTheSample() {
        extraSampleThenMainFlip();
        // An extra sample at the 4,000 µs boundary belongs to slot 1, so extra slot 0 is closed as
        // full.
        assertEquals(1, writeExtra(100, 4000));
        assertTrue(buffer.extraBuffer0Full);
        write(60000, 5000);
        // Slot 1 now holds 120,000 bytes. The sample at 6,000 µs would overflow it while slot 0 is
        // undrained, so it is dropped.
        assertEquals(0, write(60000, 6000));

        // From 6,000 µs the extra stream belongs in slot 0 again, which is not read yet.
        assertEquals(0, writeExtra(100, 6000));
        MediaCodec.BufferInfo read = new MediaCodec.BufferInfo();
        // Extra slot 0 still holds only its first sample.
        buffer.readExtraSample(read, 0);
        assertEquals(1000, read.presentationTimeUs);
    }
}
