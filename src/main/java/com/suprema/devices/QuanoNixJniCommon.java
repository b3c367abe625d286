/*
 * Plain Java version of the scanner library's native image routines, which can't be had here:
 * the synthesized background and the ISO/IEC 19794-4:2005 record.
 */
package com.suprema.devices;

import com.suprema.IQuanoNixDevice.ErrorCode;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class QuanoNixJniCommon {

    // The synthesized background: per pixel the brightest value seen, since a finger only darkens
    // the sensor.
    static byte[] background;
    static int backgroundWidth;
    static int backgroundHeight;

    /**
     * Shared by all callers and guarded by the class lock. A null background, or one whose length
     * differs from width*height, is replaced by a copy of the frame, and then each pixel keeps the
     * brighter value; frame must hold at least width*height bytes.
     */
    public static synchronized void SynthBGUpdate(byte[] frame, int width, int height) {
        if (background == null || background.length != width * height) {
            background = Arrays.copyOf(frame, width * height);
            backgroundWidth = width;
            backgroundHeight = height;
        }
        for (int i = 0; i < background.length; i++) {
            if ((frame[i] & 0xff) > (background[i] & 0xff)) background[i] = frame[i];
        }
    }

    /**
     * Needs an earlier SynthBGUpdate, since background starts null; it copies as many bytes as
     * both arrays hold and returns the size in element 0 of width and height.
     */
    public static synchronized void SynthBGGet(byte[] out, int[] width, int[] height) {
        System.arraycopy(background, 0, out, 0, Math.min(background.length, out.length));
        width[0] = backgroundWidth;
        height[0] = backgroundHeight;
    }

    // Writes an ISO/IEC 19794-4:2005 finger image record of the raw 8-bit image, uncompressed at
    // 500 pixels per inch, all fields big-endian.
    public static int GetCaptureImageBufferTo197944ImageBuffer(byte[] raw, int width, int height, byte[] out, int[] length) {
        // 32 bytes of general header, 14 of finger header, then the pixels: 400x500 gives 200046,
        // and out must be that long or a put throws BufferOverflowException.
        int recordLength = 32 + 14 + width * height;
        ByteBuffer record = ByteBuffer.wrap(out);
        // General record header
        record.put(("FIR\0" + "010\0").getBytes());
        // The zero short and the int fill offsets 8 to 13, with the int holding the whole record's
        // length.
        record.putShort((short) 0).putInt(recordLength);
        record.putShort((short) 0); // capture device id
        record.putShort((short) 31); // image acquisition level: 500 ppi, 8 bits
        record.put((byte) 1); // number of fingers
        record.put((byte) 1); // scale units: pixels per inch
        record.putShort((short) 500).putShort((short) 500); // scan resolution
        record.putShort((short) 500).putShort((short) 500); // image resolution
        record.put((byte) 8); // pixel depth
        record.put((byte) 0); // compression: uncompressed
        record.putShort((short) 0); // reserved
        // Finger image header
        record.putInt(14 + width * height);
        record.put((byte) 0); // finger position: unknown
        record.put((byte) 1); // count of views
        record.put((byte) 1); // view number
        record.put((byte) 254); // image quality: not computed
        record.put((byte) 0); // impression type: live-scan plain
        record.putShort((short) width).putShort((short) height);
        record.put((byte) 0); // reserved
        // Only the first width*height bytes of raw are copied, so a longer raw buffer is accepted.
        record.put(raw, 0, width * height);
        length[0] = recordLength;
        return ErrorCode.OK.value();
    }
}
