/*
 * Converts between the packet fields and their wire bytes. toBytes writes the six header bytes and
 * fourteen little-endian ints into a zero-filled buffer of the requested size, and parse reads the
 * same 62 bytes back into the same fields. ImageFrame and FrameInfo are inner classes, so each
 * lives inside a Packet instance and is created as packet.new ImageFrame().
 */
package app.quanonix.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A command or reply packet. Byte 0 reserved, byte 1 packet type, byte 2 command type, bytes 3-4
 * the command (low byte first), byte 5 result, then the payload: the image frame fields, 4 bytes
 * each, low byte first.
 */
public class Packet {

    public int reserved;
    // Read back as a signed byte: a reply's type, the request's with bit 7 set, XOR 0xffffff80
    // gives the request's type.
    public int packetType;
    public int commandType;
    public int command;
    public int result;

    public ImageFrame frame = new ImageFrame();

    public class FrameInfo {
        public int[] flags = new int[2];
        public int gain;
        public int exposure;
        public int offset;
        public int contrast;
        public int quality;
        public int area;
        public int fingerLevel;
        public int detected;
    }

    public class ImageFrame {
        public int size;
        public int width;
        public int height;
        public int extra;
        public FrameInfo info = new FrameInfo();
    }

    /**
     * length must be at least 62 (six header bytes plus 14 ints of 4 bytes), or a put throws
     * BufferOverflowException; bytes past 62 stay zero, so toBytes(512) gives a zero-padded
     * 512-byte packet.
     */
    public byte[] toBytes(int length) {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        // Each header field is cut to its low byte and command to its low 16 bits, so 0x0130 goes
        // out as 0x30 then 0x01.
        buffer.put((byte) reserved).put((byte) packetType).put((byte) commandType)
                .putShort((short) command).put((byte) result);
        buffer.putInt(frame.size).putInt(frame.width).putInt(frame.height).putInt(frame.extra)
                .putInt(frame.info.flags[0]).putInt(frame.info.flags[1]).putInt(frame.info.gain)
                .putInt(frame.info.exposure).putInt(frame.info.offset).putInt(frame.info.contrast)
                .putInt(frame.info.quality).putInt(frame.info.area).putInt(frame.info.fingerLevel)
                .putInt(frame.info.detected);
        return buffer.array();
    }

    /**
     * data must hold at least 62 bytes, or a get throws BufferUnderflowException; every field, the
     * frame included, is overwritten on each call.
     */
    public void parse(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        reserved = buffer.get() & 0xff;
        packetType = buffer.get();
        commandType = buffer.get() & 0xff;
        command = buffer.getShort() & 0xffff;
        result = buffer.get() & 0xff;
        frame.size = buffer.getInt();
        frame.width = buffer.getInt();
        frame.height = buffer.getInt();
        frame.extra = buffer.getInt();
        frame.info.flags[0] = buffer.getInt();
        frame.info.flags[1] = buffer.getInt();
        frame.info.gain = buffer.getInt();
        frame.info.exposure = buffer.getInt();
        frame.info.offset = buffer.getInt();
        frame.info.contrast = buffer.getInt();
        frame.info.quality = buffer.getInt();
        frame.info.area = buffer.getInt();
        frame.info.fingerLevel = buffer.getInt();
        frame.info.detected = buffer.getInt();
    }
}
