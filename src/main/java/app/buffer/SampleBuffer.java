/*
 * Double-buffers encoded MediaCodec samples in two slots per stream, so one slot can be drained
 * while the other fills. writeSample appends main samples to the active slot; when the next one
 * will not fit, it flips that slot, marks it full and moves to the other. readSample then drains a
 * full slot record by record until a zero size ends it and frees the slot. An optional extra
 * stream, present when audioBitRate is positive, is routed by writeExtraSample into the slot whose
 * main time range the sample falls in, and is read back by readExtraSample. consumeFullEvent
 * signals a slot ready to read, and finish and finishExtra close the slot still being written.
 */
package app.buffer;

import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SampleBuffer {

    /**
     * Frames per second, used only by getNextTimestampUs to derive one frame step.
     */
    public int frameRate = 0;
    /**
     * Scale for all slot sizes, clamped to 1..10 by the constructor.
     */
    public int factor = 1;
    /**
     * Main slot that writeSample is filling, 0 or 1.
     */
    public int activeSlot = 0;
    /**
     * Extra slot that writeExtraSample is filling; a change of value closes the slot being left.
     */
    public int rangeState = 0;

    public byte[] data0, data1;
    public byte[] extraData0, extraData1;

    public ByteBuffer buffer0, buffer1;
    public ByteBuffer extraBuffer0, extraBuffer1;

    /**
     * Per-sample records for the main stream, one row per slot: entry i holds the size, time,
     * flags and start offset of the i-th stored sample, and a size of 0 marks where the stored
     * samples end.
     */
    public int[][] sizes = new int[2][];
    public long[][] timestamps = new long[2][];
    public int[][] flags = new int[2][];
    public int[][] offsets = new int[2][];

    public int[][] extraSizes = new int[2][];
    public long[][] extraTimestamps = new long[2][];
    public int[][] extraFlags = new int[2][];
    public int[][] extraOffsets = new int[2][];

    /**
     * Next free record index in each main slot; reset to 0 when the slot is closed.
     */
    public int writeIndex0 = 0;
    public int writeIndex1 = 0;

    public int extraWriteIndex0 = 0;
    public int extraWriteIndex1 = 0;

    /**
     * A full slot is closed to writing and open to reading; only readSample clears the flag, after
     * reaching the end record.
     */
    public boolean buffer0Full = false;
    public boolean buffer1Full = false;

    public boolean extraBuffer0Full = false;
    public boolean extraBuffer1Full = false;

    public int readIndex0 = 0;
    public int readIndex1 = 0;

    public int extraReadIndex0 = 0;
    public int extraReadIndex1 = 0;

    /**
     * True from the first read of a full slot until its drain ends.
     */
    public boolean read0Active = false;
    public boolean read1Active = false;

    public boolean extraRead0Active = false;
    public boolean extraRead1Active = false;

    public long lastTimestampUs = 0L;

    /**
     * Times at which main slot 1 and slot 0 were closed. boundaryUs1 is first set at the first
     * main key-frame sample, and writeExtraSample stores nothing until it is set.
     */
    public long boundaryUs1 = 0L;
    public long boundaryUs0 = 0L;

    public long lastFlipUs = 0L;

    public boolean ended = false;
    public boolean extraEnded = false;

    /**
     * readExtraSample ends a slot at any extra sample whose time is later than this.
     */
    public long readLimitUs = 0L;

    /**
     * Newest time stored in each extra slot; an older extra sample is skipped.
     */
    public long lastExtraTimestampUs0 = 0L;
    public long lastExtraTimestampUs1 = 0L;

    /**
     * Latches so consumeFullEvent reports a full slot pair only once.
     */
    public boolean extraFull0Reported = false;
    public boolean extraFull1Reported = false;

    public boolean hasExtra;

    public SampleBuffer(int audioSampleRate, int videoFrameRate, long videoBitRate, int audioBitRate) {

        // Long times float makes the whole expression float. For example, videoBitRate 10_000_000
        // and audioSampleRate 48_000 give 10_000_000 × 8 / 3 / 1_000_000 / 48_000 ≈ 0.00056,
        // floored to 0 and then raised to 1 below.
        factor = (int) Math.floor(videoBitRate * 8.0f / 3.0f / 1000000f / audioSampleRate);

        if (factor < 1) {
            factor = 1;
        }

        if (factor > 10) {
            factor = 10;
        }

        float AUDIO_BUFFER_LEN_S = factor * (float) audioSampleRate;

        // Each main slot holds factor × videoFrameRate × 100 records, e.g. 3_000 at factor 1 and
        // 30 fps.
        sizes[0] = new int[factor * videoFrameRate * 100];
        sizes[1] = new int[factor * videoFrameRate * 100];

        timestamps[0] = new long[factor * videoFrameRate * 100];
        timestamps[1] = new long[factor * videoFrameRate * 100];

        flags[0] = new int[factor * videoFrameRate * 100];
        flags[1] = new int[factor * videoFrameRate * 100];

        offsets[0] = new int[factor * videoFrameRate * 100];
        offsets[1] = new int[factor * videoFrameRate * 100];

        // Both main slots get the same byte size. writeSample never wraps a sample around the
        // array end; a sample that does not fit closes the slot instead.
        data0 = new byte[Math.round(AUDIO_BUFFER_LEN_S * 1_000_000f / 8)];
        data1 = new byte[Math.round(AUDIO_BUFFER_LEN_S * 1_000_000f / 8)];

        buffer0 = ByteBuffer.wrap(data0);
        buffer1 = ByteBuffer.wrap(data1);

        // readExtraSample relies on the extra full flags, which are only set when hasExtra is
        // true.
        hasExtra = (audioBitRate > 0);

        if (audioBitRate > 0) {
            // Each extra slot holds audioBitRate × factor × 10_000 / 8 bytes, e.g. 160_000 for
            // audioBitRate 128 at factor 1, plus factor × 1_000 records.
            extraData0 = new byte[Math.round(audioBitRate * factor * 1_000f * 10 / 8)];
            extraData1 = new byte[Math.round(audioBitRate * factor * 1_000f * 10 / 8)];

            extraBuffer0 = ByteBuffer.wrap(extraData0);
            extraBuffer1 = ByteBuffer.wrap(extraData1);

            extraSizes[0] = new int[factor * 1000];
            extraSizes[1] = new int[factor * 1000];

            extraTimestamps[0] = new long[factor * 1000];
            extraTimestamps[1] = new long[factor * 1000];

            extraFlags[0] = new int[factor * 1000];
            extraFlags[1] = new int[factor * 1000];

            extraOffsets[0] = new int[factor * 1000];
            extraOffsets[1] = new int[factor * 1000];
        }

        // The zero sizes act as the end markers that readSample stops at.
        Arrays.fill(sizes[0], 0);
        Arrays.fill(sizes[1], 0);

        Arrays.fill(timestamps[0], 0L);
        Arrays.fill(timestamps[1], 0L);

        frameRate = videoFrameRate;

    }

    /**
     * Returns 1 when the sample is stored, or ignored after finish(). Returns 0 when the active
     * slot overflowed while the other slot is still full, or is still full and not yet drained,
     * and the sample is dropped. Returns 11 or 12 when slot 0 or 1 has no room.
     */
    public int writeSample(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        // After finish(), samples are discarded but reported as stored.
        if (ended) {
            return 1;
        }
        // While the active slot is full and not yet drained by readSample, samples are dropped.
        if (activeSlot == 0 ? buffer0Full : buffer1Full) {
            return 0;
        }
        // When the active slot cannot take the sample, mark it full and switch to the other one
        if (activeSlot == 0 && buffer0.position() + bufferInfo.size > buffer0.capacity()) {
            // flip sets the limit to the bytes written and the position to 0, so readers see
            // exactly this slot's data. writeIndex0 restarts at 0 for the next fill.
            buffer0Full = true;
            writeIndex0 = 0;
            ((Buffer) buffer0).flip();
            lastFlipUs = bufferInfo.presentationTimeUs;
            if (hasExtra) {
                // The close time becomes slot 0's boundary, which writeExtraSample uses to route
                // extra samples into the matching slot.
                boundaryUs0 = bufferInfo.presentationTimeUs;
            }
            // Both slots full: activeSlot stays on the full slot, so this and later samples are
            // dropped at the check above until readSample frees it.
            if (buffer1Full) {
                return 0;
            }
            activeSlot = 1;
        } else if (activeSlot == 1 && buffer1.position() + bufferInfo.size > buffer1.capacity()) {
            buffer1Full = true;
            writeIndex1 = 0;
            ((Buffer) buffer1).flip();
            lastFlipUs = bufferInfo.presentationTimeUs;
            if (hasExtra) {
                boundaryUs1 = bufferInfo.presentationTimeUs;
            }
            if (buffer0Full) {
                return 0;
            }
            activeSlot = 0;
        }

        // Flag value 1 is MediaCodec's key-frame flag. The first sized key frame sets boundaryUs1,
        // if it is still 0, as the start mark that enables writeExtraSample.
        if (hasExtra && bufferInfo.size > 0 && boundaryUs1 == 0L && bufferInfo.flags == 1)
            boundaryUs1 = bufferInfo.presentationTimeUs;

        if (activeSlot == 0) {
            // Zero-size samples store nothing and leave the record index unchanged, so they cannot
            // become a false end marker.
            if (bufferInfo.size > 0) {
                // Fails when the sample exceeds the room left after any switch, e.g. a sample
                // larger than an empty slot. Nothing is recorded and writeIndex0 is unchanged.
                if (buffer0.position() + bufferInfo.size > buffer0.capacity()) {
                    return 11;
                }
                // The record is written before put. If put throws, writeIndex0 is not advanced, so
                // the next sample overwrites this record.
                sizes[0][writeIndex0] = bufferInfo.size;
                lastTimestampUs = timestamps[0][writeIndex0] = bufferInfo.presentationTimeUs;
                flags[0][writeIndex0] = bufferInfo.flags;
                try {
                    buffer0.put(byteBuffer);
                } catch (BufferOverflowException ex) {
                    ex.printStackTrace();
                    return 11;
                }
                // put advances the position past the copied bytes, so position minus size is the
                // sample's start offset; this assumes byteBuffer held exactly bufferInfo.size
                // bytes.
                offsets[0][writeIndex0] = buffer0.position() - bufferInfo.size;
                writeIndex0++;
            }
        } else {
            if (bufferInfo.size > 0) {
                if (buffer1.position() + bufferInfo.size > buffer1.capacity()) {
                    return 12;
                }
                sizes[1][writeIndex1] = bufferInfo.size;
                lastTimestampUs = timestamps[1][writeIndex1] = bufferInfo.presentationTimeUs;
                flags[1][writeIndex1] = bufferInfo.flags;
                try {
                    buffer1.put(byteBuffer);
                } catch (BufferOverflowException ex) {
                    ex.printStackTrace();
                    return 12;
                }
                offsets[1][writeIndex1] = buffer1.position() - bufferInfo.size;
                writeIndex1++;
            }
        }

        // Sets the extra-stream read limit to 1_000_000_000 µs (1000 s) past the newest main
        // sample; finish() narrows it to one frame step.
        readLimitUs = lastTimestampUs + 1_000_000_000L;

        return 1;
    }

    /**
     * Returns the next sample of full main slot index (0 or 1) and fills bufferInfo with its size,
     * flags, time and offset. The returned buffer is normally the slot buffer itself, so the
     * sample must be read at bufferInfo.offset. Returns null when the slot is not full, and once
     * more at the end, after freeing the slot.
     */
    public ByteBuffer readSample(MediaCodec.BufferInfo bufferInfo, int index) {
        if (index == 0 && buffer0Full) {
            bufferInfo.size = sizes[0][readIndex0];
            // A zero size is the first unused record. The slot is cleared, its sizes are zeroed
            // and its flag is dropped, so writeSample can fill it again.
            if (bufferInfo.size <= 0) {
                read0Active = false;
                ((Buffer) buffer0).clear();
                Arrays.fill(sizes[0], 0);
                readIndex0 = 0;
                buffer0Full = false;
                return null;
            } else {
                read0Active = true;
            }
            int audioBufferSize = data0.length;

            int offset = offsets[0][readIndex0];

            bufferInfo.flags = flags[index][readIndex0];
            bufferInfo.presentationTimeUs = timestamps[0][readIndex0];
            bufferInfo.offset = offset;
            ByteBuffer byteBuffer;
            // A sample lying wholly inside the array is read straight from the slot buffer at
            // bufferInfo.offset.
            if (offset + bufferInfo.size <= audioBufferSize) {
                byteBuffer = buffer0;
            } else {
                // Sample runs past the end of the array: copy both parts into a new buffer
                byteBuffer = ByteBuffer.allocateDirect(bufferInfo.size);
                byteBuffer.put(data0, offset, audioBufferSize - offset);
                byteBuffer.put(data0, 0, bufferInfo.size - (audioBufferSize - offset));
                bufferInfo.offset = 0;
            }
            ++readIndex0;
            return byteBuffer;
        } else if (index == 1 && buffer1Full) {
            // Same steps as slot 0, on the slot 1 arrays and indices.
            bufferInfo.size = sizes[index][readIndex1];
            if (bufferInfo.size <= 0) {
                read1Active = false;
                ((Buffer) buffer1).clear();
                Arrays.fill(sizes[index], 0);
                readIndex1 = 0;
                buffer1Full = false;
                return null;
            } else {
                read1Active = true;
            }
            int audioBufferSize = data1.length;
            int offset = offsets[index][readIndex1];
            bufferInfo.flags = flags[index][readIndex1];
            bufferInfo.presentationTimeUs = timestamps[index][readIndex1];
            bufferInfo.offset = offset;
            ByteBuffer byteBuffer;
            if (offset + bufferInfo.size <= audioBufferSize) {
                byteBuffer = buffer1;
            } else {
                byteBuffer = ByteBuffer.allocateDirect(bufferInfo.size);
                byteBuffer.put(data1, offset, audioBufferSize - offset);
                byteBuffer.put(data1, 0, bufferInfo.size - (audioBufferSize - offset));
                bufferInfo.offset = 0;
            }
            ++readIndex1;
            return byteBuffer;
        }
        return null;
    }

    /**
     * Drops all byte arrays and their buffers. Afterwards any method that touches a slot buffer
     * meets null, so call this only after writing and reading have stopped.
     */
    public void release() {
        ((Buffer) buffer0).clear();
        data0 = new byte[0];
        buffer0.put(data0);
        ((Buffer) buffer0).clear();
        buffer0 = null;
        data0 = null;

        ((Buffer) buffer1).clear();
        data1 = new byte[0];
        buffer1.put(data1);
        ((Buffer) buffer1).clear();
        buffer1 = null;
        data1 = null;

        if (hasExtra) {
            ((Buffer) extraBuffer0).clear();
            extraData0 = new byte[0];
            extraBuffer0.put(extraData0);
            ((Buffer) extraBuffer0).clear();
            extraBuffer0 = null;
            extraData0 = null;

            ((Buffer) extraBuffer1).clear();
            extraData1 = new byte[0];
            extraBuffer1.put(extraData1);
            ((Buffer) extraBuffer1).clear();
            extraBuffer1 = null;
            extraData1 = null;
        }

        // Asks the runtime to collect the dropped arrays now.
        System.gc();
    }

    /**
     * With the extra stream, returns true once when the main and extra slot index are both full.
     * Without it, returns true on every call while the main slot is full. Any index other than 0
     * or 1 gives false.
     */
    public boolean consumeFullEvent(int index) {
        if (hasExtra) {
            if (index == 0) {
                if (buffer0Full && extraBuffer0Full) {
                    if (!extraFull0Reported) {
                        extraFull0Reported = true;
                        return true;
                    }
                } else if (!buffer0Full && !extraBuffer0Full) {
                    // The latch resets only when both slots have been drained; while just one is
                    // full, calls return false.
                    extraFull0Reported = false;
                }
            }
            if (index == 1) {
                if (buffer1Full && extraBuffer1Full) {
                    if (!extraFull1Reported) {
                        extraFull1Reported = true;
                        return true;
                    }
                } else if (!buffer1Full && !extraBuffer1Full) {
                    extraFull1Reported = false;
                }
            }
        } else {
            if (index == 0 && buffer0Full) {
                return true;
            }
            if (index == 1 && buffer1Full) {
                return true;
            }
        }
        return false;
    }

    /**
     * Samples are dropped until boundaryUs1 is set and after finishExtra(). Returns 1 when a
     * sample is stored or ignored, 0 when the slot to write is still full and not yet drained and
     * the sample is dropped, and 11 or 12 when the extra slot has no room.
     */
    public int writeExtraSample(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        if (hasExtra && !extraEnded && boundaryUs1 > 0) {

            int slot = rangeState;

            // Pick the extra slot from the sample's time relative to the main buffers' switch points
            if (boundaryUs0 <= 0) {
                slot = 0;
            } else if (boundaryUs0 > boundaryUs1) {
                if (bufferInfo.presentationTimeUs >= boundaryUs0) {
                    slot = 1;
                } else slot = 0;
            } else if (bufferInfo.presentationTimeUs < boundaryUs1) {
                slot = 1;
            } else slot = 0;

            // Moving to the other slot closes the one being left and flips it for readExtraSample,
            // so extra slots close in step with the main slots' time ranges.
            if (rangeState != slot) {
                rangeState = slot;
                if (rangeState == 1) {
                    extraBuffer0Full = true;
                    extraWriteIndex0 = 0;
                    ((Buffer) extraBuffer0).flip();
                } else {
                    extraBuffer1Full = true;
                    extraWriteIndex1 = 0;
                    ((Buffer) extraBuffer1).flip();
                }
            }
            // While the slot to write is full and not yet drained by readExtraSample, samples are
            // dropped.
            if (rangeState == 0 ? extraBuffer0Full : extraBuffer1Full) {
                return 0;
            }

            long us = bufferInfo.presentationTimeUs;

            if (rangeState == 0) {
                // A sample older than the last one stored in this slot is skipped, yet 1 is
                // returned.
                if (us >= lastExtraTimestampUs0) {

                    // A writable slot has limit equal to capacity, because flip is only applied
                    // when a slot closes and clear resets it.
                    if (extraBuffer0.position() + bufferInfo.size > extraBuffer0.limit()) {
                        return 11;
                    }

                    // On overflow the record index is not advanced, but lastExtraTimestampUs0 has
                    // already moved to this sample's time.
                    lastExtraTimestampUs0 = bufferInfo.presentationTimeUs;
                    extraSizes[0][extraWriteIndex0] = bufferInfo.size;
                    extraTimestamps[0][extraWriteIndex0] = lastExtraTimestampUs0;
                    extraFlags[0][extraWriteIndex0] = bufferInfo.flags;

                    try {
                        extraBuffer0.put(byteBuffer);
                    } catch (BufferOverflowException ex) {
                        ex.printStackTrace();
                        return 11;
                    }


                    extraOffsets[0][extraWriteIndex0] = extraBuffer0.position() - bufferInfo.size;
                    extraWriteIndex0++;
                }
            } else {
                if (us >= lastExtraTimestampUs1) {
                    if (extraBuffer1.position() + bufferInfo.size > extraBuffer1.limit()) {
                        return 12;
                    }
                    lastExtraTimestampUs1 = bufferInfo.presentationTimeUs;
                    extraSizes[1][extraWriteIndex1] = bufferInfo.size;
                    extraTimestamps[1][extraWriteIndex1] = lastExtraTimestampUs1;
                    extraFlags[1][extraWriteIndex1] = bufferInfo.flags;

                    try {
                        extraBuffer1.put(byteBuffer);
                    } catch (BufferOverflowException ex) {
                        ex.printStackTrace();
                        return 12;
                    }

                    extraOffsets[1][extraWriteIndex1] = extraBuffer1.position() - bufferInfo.size;
                    extraWriteIndex1++;

                }
            }
        }
        return 1;
    }

    /**
     * Byte size of one main slot; both have the same size.
     */
    public long getBufferCapacity() {
        return buffer0.capacity();
    }

    /**
     * Works like readSample on the extra slots, with two more end conditions: running past the
     * last record, or a time beyond readLimitUs. Each end clears the slot, zeroes its sizes and
     * times, frees it and returns null.
     */
    public ByteBuffer readExtraSample(MediaCodec.BufferInfo bufferInfo, int index) {
        if (index == 0 && extraBuffer0Full) {
            // An extra slot can be filled to its last record with no zero marker after it, so the
            // index is checked before it is used.
            if (extraReadIndex0 >= extraSizes[0].length) {
                extraRead0Active = false;
                ((Buffer) extraBuffer0).clear();
                Arrays.fill(extraSizes[0], 0);
                Arrays.fill(extraTimestamps[0], 0L);
                extraReadIndex0 = 0;
                extraBuffer0Full = false;
                return null;
            }
            bufferInfo.size = extraSizes[0][extraReadIndex0];
            bufferInfo.presentationTimeUs = extraTimestamps[0][extraReadIndex0];
            if (bufferInfo.size <= 0 || bufferInfo.presentationTimeUs > readLimitUs) {
                extraRead0Active = false;
                ((Buffer) extraBuffer0).clear();
                Arrays.fill(extraSizes[0], 0);
                Arrays.fill(extraTimestamps[0], 0L);
                extraReadIndex0 = 0;
                extraBuffer0Full = false;
                return null;
            } else {
                extraRead0Active = true;
            }
            int ebSize = extraData0.length;
            int pos = extraOffsets[0][extraReadIndex0];
            bufferInfo.flags = extraFlags[0][extraReadIndex0];
            bufferInfo.offset = pos;

            ByteBuffer byteBuffer;
            if (pos + bufferInfo.size <= ebSize) {
                byteBuffer = extraBuffer0;
            } else {
                byteBuffer = ByteBuffer.allocateDirect(bufferInfo.size);
                byteBuffer.put(extraData0, pos, ebSize - pos);
                byteBuffer.put(extraData0, 0, bufferInfo.size - (ebSize - pos));
                bufferInfo.offset = 0;
            }
            ++extraReadIndex0;
            return byteBuffer;
        } else if (index == 1 && extraBuffer1Full) {
            if (extraReadIndex1 >= extraSizes[1].length) {
                extraRead1Active = false;
                ((Buffer) extraBuffer1).clear();
                Arrays.fill(extraSizes[1], 0);
                Arrays.fill(extraTimestamps[1], 0L);
                extraReadIndex1 = 0;
                extraBuffer1Full = false;
                return null;
            }
            bufferInfo.size = extraSizes[1][extraReadIndex1];
            bufferInfo.presentationTimeUs = extraTimestamps[1][extraReadIndex1];
            if (bufferInfo.size <= 0 || bufferInfo.presentationTimeUs > readLimitUs) {
                extraRead1Active = false;
                ((Buffer) extraBuffer1).clear();
                Arrays.fill(extraSizes[1], 0);
                Arrays.fill(extraTimestamps[1], 0L);
                extraReadIndex1 = 0;
                extraBuffer1Full = false;
                return null;
            } else {
                extraRead1Active = true;
            }
            int ebSize = extraData1.length;
            int offset = extraOffsets[1][extraReadIndex1];
            bufferInfo.flags = extraFlags[1][extraReadIndex1];
            bufferInfo.offset = offset;

            ByteBuffer byteBuffer;
            if (offset + bufferInfo.size <= ebSize) {
                byteBuffer = extraBuffer1;
            } else {
                byteBuffer = ByteBuffer.allocateDirect(bufferInfo.size);
                byteBuffer.put(extraData1, offset, ebSize - offset);
                byteBuffer.put(extraData1, 0, bufferInfo.size - (ebSize - offset));
                bufferInfo.offset = 0;
            }
            ++extraReadIndex1;
            return byteBuffer;
        }
        return null;
    }

    /**
     * Adds one frame step, round(1_000_000 / frameRate) µs, to the last timestamp, e.g. 33_333 at
     * 30 fps.
     */
    public long getNextTimestampUs() {
        return lastTimestampUs + Math.round(1_000_000.0f / frameRate);
    }

    /**
     * Time of the main sample that last closed a slot.
     */
    public long getLastFlipUs() {
        return lastFlipUs;
    }

    public int getFactor() {
        return factor;
    }

    /**
     * Stops main writing and closes the active slot so its partial contents can be read. The read
     * limit becomes one frame step after the newest sample: a newest time of 1_000_000 at 30 fps
     * gives 1_033_333, so readExtraSample ends at any later extra sample.
     */
    public void finish() {
        ended = true;
        readLimitUs = getNextTimestampUs();
        // A slot already full is left alone, since a second flip would set its limit to its
        // position, 0.
        if (activeSlot == 0 && !buffer0Full && !read0Active) {
            buffer0Full = true;
            ((Buffer) buffer0).flip();
        }
        if (activeSlot == 1 && !buffer1Full && !read1Active) {
            buffer1Full = true;
            ((Buffer) buffer1).flip();
        }
    }

    /**
     * Closes the extra slot that is being written, the one rangeState names.
     */
    public void finishExtra() {
        // Set even without extra buffers, so later writeExtraSample calls store nothing.
        extraEnded = true;
        if (hasExtra) {

            if (rangeState == 0 && !extraBuffer0Full && !extraRead0Active) {
                extraBuffer0Full = true;
                ((Buffer) extraBuffer0).flip();
            }
            if (rangeState == 1 && !extraBuffer1Full && !extraRead1Active) {
                extraBuffer1Full = true;
                ((Buffer) extraBuffer1).flip();
            }
        }
    }
}
