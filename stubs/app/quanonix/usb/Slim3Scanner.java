/*
 * Stand-in for the QuanoNix Slim 3 scanner hardware, which can't be had here. It answers the
 * command packets written to its OUT endpoint and serves the frames it was given, each with a
 * header computed from the frame, on its IN endpoint.
 */
package app.quanonix.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import app.quanonix.command.CommandDetail;
import app.quanonix.command.CommandType;
import app.quanonix.command.DeviceCommand;
import app.quanonix.packet.Packet;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class Slim3Scanner extends UsbDeviceConnection {

    public static final int WIDTH = 400;
    // A pixel darker than this is darker than the bare sensor.
    public static final int BARE_SENSOR = 200;

    public List<byte[]> frames;
    public int frameIndex = -1;
    public boolean userMode;
    public boolean looping = false;
    // What the IN endpoint hands out next: replies, each followed by its frame's bytes.
    public Queue<byte[]> replies = new LinkedList<byte[]>();

    public Slim3Scanner(List<byte[]> frames, boolean userMode) {
        super(null);
        this.frames = frames;
        this.userMode = userMode;
    }

    @Override
    public synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            byte[] next = replies.poll();
            // An empty queue gives -1 at once and the timeout is never used, unlike Android's
            // bulkTransfer, which waits up to the timeout (0 meaning no limit) for the device to
            // send data.
            if (next == null) return -1;
            System.arraycopy(next, 0, buffer, 0, Math.min(length, next.length));
            return Math.min(length, next.length);
        }
        Packet request = new Packet();
        request.parse(buffer);
        Packet reply = new Packet();
        reply.packetType = request.packetType | 0x80;
        reply.commandType = request.commandType;
        reply.command = request.command;
        int type = request.commandType, command = request.command, frameType = command >> 8;
        boolean modeQuery = type == CommandType.CMT_DEVICE_CTRL.code() && command == CommandDetail.CDT_GET_DEV_MODE.code();
        byte[] image = null;

        if (type == CommandType.CMT_DEVICE_CTRL.code() && command == DeviceCommand.CDT_STOP_FACTORY_MODE.code()) {
            userMode = true;
        } else if (type == CommandType.CMT_DEVICE_CTRL.code() && command == DeviceCommand.CDT_START_FACTORY_MODE.code()) {
            userMode = false;
        } else if (type == CommandType.CMT_CAPTURE.code() && command == CommandDetail.CCT_LOOP.code()) {
            looping = true;
        } else if (type == CommandType.CMT_CAPTURE.code() && command == CommandDetail.CCT_STOP.code()) {
            looping = false;
        } else if (looping && type == CommandType.CMT_RECEIVE_DATA.code()
                && (command & 0xff) == DeviceCommand.DBI_MDR_BULK_IMAGE.code()
                && (frameType == DeviceCommand.MDR_FRAME_TYPE_N.code() || frameType == DeviceCommand.MDR_FRAME_TYPE_A.code())) {
            // Each N frame moves to the next frame, the last one repeating; the A frame after it is the same.
            if (frameType == DeviceCommand.MDR_FRAME_TYPE_N.code()) frameIndex = Math.min(frameIndex + 1, frames.size() - 1);
            image = frames.get(frameIndex);
            describe(image, reply.frame);
        } else if (!modeQuery) {
            reply.result = 1;
        }

        byte[] bytes = reply.toBytes(512);
        // The mode is payload byte 6: 0x01 in user mode.
        if (modeQuery) bytes[6] = (byte) (userMode ? 0x01 : 0x00);
        replies.add(bytes);
        if (image != null) replies.add(image);
        // A write always reports the whole length as sent and nothing leaves the app, whereas
        // Android's bulkTransfer sends the buffer to the device and returns the bytes actually
        // transferred, or a negative value on failure.
        return length;
    }

    // The frame header, computed from the frame: a finger darkens the sensor where it lies.
    public void describe(byte[] image, Packet.ImageFrame frame) {
        int min = 255, max = 0, area = 0;
        for (byte b : image) {
            int v = b & 0xff;
            min = Math.min(min, v);
            max = Math.max(max, v);
            if (v < BARE_SENSOR) area++;
        }
        frame.size = image.length;
        frame.width = WIDTH;
        frame.height = image.length / WIDTH;
        frame.info.area = area;
        // 0 for an empty sensor, 1 for a trace under a tenth of it, 2 and more for a finger.
        frame.info.fingerLevel = area == 0 ? 0 : 1 + 10 * area / image.length;
        frame.info.detected = frame.info.fingerLevel > 1 ? 1 : 0;
        frame.info.contrast = max - min;
    }
}
