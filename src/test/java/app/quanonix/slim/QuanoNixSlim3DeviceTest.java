/*
 * Exercises the scanner device under Robolectric against a Slim3Scanner built on the frames list.
 * It covers device info, single and streamed capture, aborts, the raw and 19794-4 buffers, the
 * listener chain, packet encoding, receive errors, the image routines and the frame queue. JUnit
 * builds a new instance per test, so each test owns its frames, scanner, device and option and may
 * change them freely. Captures finish on other threads, so tests poll through waitFor and
 * waitForCapture before asserting.
 */
package app.quanonix.slim;

import static app.quanonix.slim.Slim3Example.connect;
import static app.quanonix.slim.Slim3Example.waitFor;
import static app.quanonix.slim.Slim3Example.waitForCapture;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.suprema.IQuanoNixDevice.CaptureOption;
import com.suprema.IQuanoNixDevice.ErrorCode;
import com.suprema.IQuanoNixDevice.FingerState;
import com.suprema.IQuanoNixDevice.ScannerType;
import com.suprema.IQuanoNixDevice.TemplateData;
import com.suprema.android.QuanoNixJni;

import app.quanonix.command.DeviceCommand;
import app.quanonix.packet.Packet;
import app.quanonix.slim.Slim3Example.Listener;
import app.quanonix.usb.Slim3Scanner;
import app.quanonix.usb.UsbHandler;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuanoNixSlim3DeviceTest {

    /**
     * 400x500 bytes, all 230 once the static block runs: a frame with no dark pixel.
     */
    static final byte[] EMPTY = new byte[200000];
    // Dark ridges 6 rows wide every 12 rows.
    static final byte[] FINGER = new byte[200000];
    static {
        Arrays.fill(EMPTY, (byte) 230);
        // i / 400 is the row, so rows 0 to 5 of every 12 are 60 and rows 6 to 11 are 230; index
        // 2400 is row 6, the first valley.
        for (int i = 0; i < FINGER.length; i++) FINGER[i] = (byte) ((i / 400) % 12 < 6 ? 60 : 230);
    }

    /**
     * Tests that remove index 2 leave only empty frames, so no finger is ever seen.
     */
    List<byte[]> frames = new CopyOnWriteArrayList<byte[]>(Arrays.asList(EMPTY, EMPTY, FINGER));
    Slim3Scanner scanner = new Slim3Scanner(frames, false);
    QuanoNixSlim3Device device = connect(scanner);
    CaptureOption option = new CaptureOption();
    {
        option.captureImage = true;
    }

    /**
     * Returns once the image has arrived and the device has gone idle.
     */
    Listener capture() throws InterruptedException {
        Listener listener = new Listener();
        assertTrue(device.captureSingle(option, listener, false));
        waitForCapture(device, listener);
        return listener;
    }

    @Test
    public void setDeviceInfoFillsTheInfoAndLeavesFactoryMode() {
        // After setDeviceInfo the scanner must be in user mode, and versionSDK must match the
        // device's sdkVersion.
        assertEquals(1, device.setDeviceInfo(0));
        assertEquals("QuanoNix Slim 3", device.deviceInfo.deviceName);
        assertEquals("N/A", device.deviceInfo.deviceSN);
        assertEquals(device.sdkVersion, device.deviceInfo.versionSDK);
        assertEquals(ScannerType.QUANONIX_SLIM3, device.deviceInfo.scannerType);
        assertTrue(scanner.userMode);
    }

    @Test
    public void captureSingleDeliversOneImageOfTheFinger() throws Exception {
        // An app reads the image when it is told of it.
        byte[][] seen = new byte[1][];
        Listener listener = new Listener() {
            @Override
            public boolean onCaptureEx(Object context, CaptureOption option, Bitmap image, TemplateData template, FingerState state) {
                // clone keeps this copy apart from any later change to the device's buffer.
                seen[0] = device.getCaptureImageAsRAW_8().clone();
                return super.onCaptureEx(context, option, image, template, state);
            }
        };
        assertTrue(device.captureSingle(option, listener, false));
        waitForCapture(device, listener);
        assertEquals(1, listener.count);
        assertTrue(listener.state.isFinger);
        assertEquals(400, listener.image.getWidth());
        assertEquals(500, listener.image.getHeight());
        // A ridge row is dark and a valley row white: the finger frames, not the empty ones.
        byte[] raw = seen[0];
        // raw[0] is row 0, a ridge, and raw[2400] is row 6, a valley. A pixel darker than 64 and a
        // valley of exactly 255, not the input's 230, show that the finger frame was processed.
        assertTrue((raw[0] & 0xff) < 64 && (raw[6 * 400] & 0xff) == 255);
        // The low byte of a grey ARGB pixel is its blue channel, which equals the grey value.
        assertEquals(raw[0] & 0xff, listener.image.getPixel(0, 0) & 0xff);
    }

    @Test
    public void captureSingleOnItsOwnThreadRefusesASecondCaptureUntilAborted() throws Exception {
        // Empty frames only: the capture runs until it is aborted.
        frames.remove(2);
        Listener listener = new Listener();
        assertTrue(device.captureSingle(option, listener, true));
        waitFor(device::isCapturing);
        Listener second = new Listener();
        // The refusal is immediate and reaches the second listener's onCaptureError as -1.
        assertFalse(device.captureSingle(option, second, false));
        assertEquals(ErrorCode.ERR_CAPTURE_RUNNING.value(), second.error);
        device.abortCapturing();
        // Waiting for processing as well means both threads are done before count is checked.
        waitFor(() -> !device.isCapturing() && !device.processing);
        assertEquals(0, listener.count);
    }

    @Test
    public void startCapturingStreamsUntilTheTimeout() throws Exception {
        device.captureTimeout = 500;
        Listener listener = new Listener();
        long start = System.currentTimeMillis();
        assertEquals(ErrorCode.OK.value(), device.startCapturing(option, listener));
        // A running stream is not replaced; the second start returns ERR_CAPTURE_RUNNING.
        assertEquals(ErrorCode.ERR_CAPTURE_RUNNING.value(), device.startCapturing(option, new Listener()));
        waitFor(() -> !device.isCapturing());
        assertTrue(System.currentTimeMillis() - start >= 500);
        assertTrue(listener.count > 1);
        // The last previews are of the finger.
        assertTrue(listener.state.isFinger);
        // getPixel takes x then y, so (0,6) is row 6, a valley at 255, and (0,0) is row 0, a dark
        // ridge.
        assertEquals(0xff, listener.image.getPixel(0, 6) & 0xff);
        assertTrue((listener.image.getPixel(0, 0) & 0xff) < 64);
    }

    @Test
    public void abortCapturingStopsTheStream() throws Exception {
        // Ten minutes, so only abortCapturing ends this stream during the test.
        device.captureTimeout = 600000;
        frames.remove(2);
        Listener listener = new Listener();
        device.startCapturing(option, listener);
        waitFor(() -> listener.count > 0);
        assertFalse(listener.state.isFinger);
        assertEquals(ErrorCode.OK.value(), device.abortCapturing());
        waitFor(() -> !device.isCapturing());
        // The abort must also leave the scanner no longer looping.
        assertFalse(scanner.looping);
    }

    @Test
    public void the19794RecordHoldsTheCapturedImage() throws Exception {
        // The error is reset between the two getters, so the second assert shows that the 19794-4
        // getter records ERR_NOT_CAPTURED itself.
        assertNull(device.getCaptureImageAsRAW_8());
        assertEquals(ErrorCode.ERR_NOT_CAPTURED, device.lastErrorCode);
        device.lastErrorCode = ErrorCode.OK;
        assertNull(device.getCaptureImageAs19794_4());
        assertEquals(ErrorCode.ERR_NOT_CAPTURED, device.lastErrorCode);

        capture();
        ByteBuffer iso = ByteBuffer.wrap(device.getCaptureImageAs19794_4());
        assertEquals(200046, iso.capacity());
        assertEquals("FIR\0" + "010\0", new String(iso.array(), 0, 8));
        // ByteBuffer reads big-endian, like the record: total length at 10, scan resolution at 20,
        // depth at 28, finger record length at 32, width at 41, height at 43, pixels from 46.
        assertEquals(200046, iso.getInt(10));
        assertEquals(500, iso.getShort(20));
        assertEquals(8, iso.get(28));
        assertEquals(14 + 200000, iso.getInt(32));
        assertEquals(400, iso.getShort(41));
        assertEquals(500, iso.getShort(43));
        // The raw buffer is cut to 200000 bytes, since only width*height bytes go into the record.
        assertArrayEquals(Arrays.copyOf(device.getCaptureImageAsRAW_8(), 200000), Arrays.copyOfRange(iso.array(), 46, 200046));
    }

    @Test
    public void clearAndFlipTheCaptureBuffer() throws Exception {
        capture();
        byte[] reversed = new byte[200000];
        for (int i = 0; i < 200000; i++) reversed[i] = device.captureImage[199999 - i];
        device.flipImageVertically();
        assertArrayEquals(reversed, Arrays.copyOf(device.captureImage, 200000));
        assertTrue(device.clearCaptureImageBuffer());
        // Once cleared there is nothing left, so the second clear returns false.
        assertFalse(device.clearCaptureImageBuffer());
    }

    @Test
    public void unsupportedCallsAndTheListenerChain() {
        assertFalse(device.IsExtractSupported() || device.IsMatchSupported() || device.IsEnrollSupported() || device.isAutoCaptureSupported());
        assertEquals(ErrorCode.ERR_NOT_SUPPORTED.value(), device.captureAuto(option, new Listener()));

        // notifyCapture reads the option from captureOption, not from an argument, so it is set
        // first.
        device.captureOption = option;
        option.captureTemplate = true;
        Listener handled = new Listener();
        device.notifyCapture(handled, FINGER, 400, 500, true);
        // No template comes back and lastErrorCode holds ERR_NOT_SUPPORTED; the listener's true
        // answer keeps onCapture from running.
        assertNull(handled.template);
        assertEquals(ErrorCode.ERR_NOT_SUPPORTED, device.lastErrorCode);
        assertEquals(0, handled.onCaptureCount);
        Listener unhandled = new Listener();
        unhandled.handled = false;
        device.notifyCapture(unhandled, FINGER, 400, 500, true);
        assertEquals(1, unhandled.onCaptureCount);
    }

    @Test
    public void packetBytesOutAndBack() {
        Packet packet = new Packet();
        packet.packetType = 0x01;
        packet.commandType = 0x02;
        // 0x0130 is the bulk image command 0x30 with frame type A, 0x01, as its high byte;
        // little-endian order puts 0x30 at byte 3.
        packet.command = 0x0130;
        packet.result = 0x05;
        packet.frame.size = 200000;
        packet.frame.info.fingerLevel = 3;
        byte[] bytes = packet.toBytes(512);
        assertEquals(0x30, bytes[3]);
        assertEquals(0x01, bytes[4]);
        Packet back = new Packet();
        back.parse(bytes);
        assertEquals(packet.packetType, back.packetType);
        assertEquals(packet.commandType, back.commandType);
        assertEquals(packet.command, back.command);
        assertEquals(packet.result, back.result);
        assertEquals(200000, back.frame.size);
        assertEquals(3, back.frame.info.fingerLevel);
        // A reply's type is the request's with bit 7 set.
        bytes[1] = (byte) 0x81;
        back.parse(bytes);
        // 0x81 parses as the signed byte -127, that is 0xffffff81, and XOR with 0xffffff80 leaves
        // 0x01.
        assertEquals(0x01, back.packetType ^ 0xffffff80);
    }

    @Test
    public void receiveErrorsAndAFailedStart() {
        byte[] image = new byte[200000];
        int mode = DeviceCommand.MDR_FRAME_TYPE_N.code();
        // Not looping: the scanner answers with a non-zero result.
        assertEquals(-3, device.receiveImage(mode, image, new Packet().new ImageFrame()));
        // A single all-zero 512-byte packet is queued as the answer, and receiveImage returns -2
        // for it.
        scanner.replies.clear();
        scanner.replies.add(new Packet().toBytes(512));
        assertEquals(-2, device.receiveImage(mode, image, new Packet().new ImageFrame()));
        // Every bulk transfer fails with -1, so receiveImage returns -1 and every later transfer
        // fails too.
        UsbDeviceConnection silent = new UsbDeviceConnection(null) {
            @Override
            public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
                return -1;
            }
        };
        device.device = new UsbHandler(silent, device.device.endpointIn, device.device.endpointOut);
        assertEquals(-1, device.receiveImage(mode, image, new Packet().new ImageFrame()));
        // A start whose background read fails starts nothing and leaves the device free.
        assertEquals(ErrorCode.ERR_NOT_INITIALIZED.value(), device.startCapturing(option, new Listener()));
        assertFalse(device.captureSingle(option, new Listener(), false));
        assertFalse(device.isCapturing());
    }

    @Test
    public void imageRoutines() {
        // Correlation of exactly 0.6.
        byte[] a = {(byte) 228, 28, (byte) 228, 28};
        byte[] b = {(byte) 198, (byte) 138, 118, 58};
        // The covariance term is 48000 and the deviation terms are 400 and 200, so 4800000 equals
        // 60 * 400 * 200 exactly: 60 passes and 61 fails.
        assertEquals(1, QuanoNixJni.CheckCorrelation(a, b, 60));
        assertEquals(0, QuanoNixJni.CheckCorrelation(a, b, 61));
        // EMPTY matches itself through the identical-array check; against FINGER its zero variance
        // gives 0.
        assertEquals(1, QuanoNixJni.CheckCorrelation(EMPTY, EMPTY, 60));
        assertEquals(0, QuanoNixJni.CheckCorrelation(EMPTY, FINGER, 60));

        // A ridge, a pixel darker than the scale and one brighter than the background.
        byte[] background = {(byte) 230, (byte) 230, (byte) 200};
        byte[] frame = {60, 0, (byte) 230};
        byte[] second = {(byte) 230, 0, (byte) 230};
        byte[] out = new byte[3];
        QuanoNixJni.GetPreprocessedImage(background, frame, second, out, 0f, 0f, 0f, 0, 0, 200, 64);
        assertArrayEquals(new byte[] {(byte) 255, (byte) 255, (byte) 255}, out);
        QuanoNixJni.GetPreprocessedImage(background, frame, second, out, 1.0f, 0.4f, 0.03f, 1, 0, 200, 64);
        // Ridge: 1.0 * 170 + 0.4 * 0 = 170, so out is 85. Black: 230 + 0.4 * 230 = 322, clamped to
        // 255, so out is 0. Bright: -30 - 12 = -42, clamped to 0, so out is 255.
        assertArrayEquals(new byte[] {255 - 170, 0, (byte) 255}, out);
    }

    @Test
    public void frameQueueDropsTheOldestFrame() {
        // These are inner classes of the device, so each is created through a device instance.
        QuanoNixSlim3Device.FrameQueue queue = device.new FrameQueue();
        queue.setCapacity(2);
        QuanoNixSlim3Device.FrameData[] data = new QuanoNixSlim3Device.FrameData[3];
        for (int i = 0; i < 3; i++) {
            data[i] = device.new FrameData();
            queue.push(data[i]);
        }
        // The third push dropped data[0]; the rest come out oldest first.
        assertSame(data[1], queue.pop());
        assertSame(data[2], queue.pop());
        assertTrue(queue.isEmpty());
    }
}
