/*
 * Works through an app's use of the library as a runnable JUnit test. It reads the frame files
 * named by the frames property and connects a new device to a Slim3Scanner on them. It then prints
 * the device info, takes one capture and writes it as raw and 19794-4 files under the out
 * directory, and finally streams previews for a second and aborts. The Listener, connect, waitFor
 * and waitForCapture helpers are also imported by the device test.
 */
package app.quanonix.slim;

import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import com.suprema.IQuanoNixDevice.CaptureOption;
import com.suprema.IQuanoNixDevice.FingerState;
import com.suprema.IQuanoNixDevice.TemplateData;

import app.quanonix.CaptureListener;
import app.quanonix.usb.Slim3Scanner;
import app.quanonix.usb.UsbHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does an app's part with the library, on the stand-in scanner:
 * mvn -B test -Dtest=Slim3Example -Dframes=a.raw,b.raw,... -Dout=DIR
 * Each frame file is 400x500 8-bit grey, row by row.
 */
@RunWith(RobolectricTestRunner.class)
public class Slim3Example {

    // Keeps what the device hands it; onCaptureEx answers handled.
    public static class Listener implements CaptureListener {
        /**
         * Set to false before a capture to let the device go on to onCapture.
         */
        public boolean handled = true;
        /**
         * Callbacks come on capture threads while the test thread polls, so these fields are
         * volatile to make the writes visible to it.
         */
        public volatile int count = 0;
        public volatile int onCaptureCount = 0;
        public volatile int error = 0;
        public volatile Bitmap image;
        public volatile TemplateData template;
        public volatile FingerState state;

        @Override
        public boolean onCaptureEx(Object context, CaptureOption option, Bitmap image, TemplateData template, FingerState state) {
            this.image = image;
            this.template = template;
            this.state = state;
            count++;
            return handled;
        }

        @Override
        public void onCapture(Object context, FingerState state) {
            onCaptureCount++;
        }

        @Override
        public void onCaptureError(Object context, int errorCode, String message) {
            error = errorCode;
            System.out.println("Capture error " + errorCode + ": " + message);
        }
    }

    // The app's part: the scanner's connection with a bulk IN and a bulk OUT endpoint.
    public static QuanoNixSlim3Device connect(Slim3Scanner scanner) {
        QuanoNixSlim3Device device = new QuanoNixSlim3Device();
        // Slim3Scanner is passed as the connection, so every bulk transfer reaches it; 0x81 has
        // bit 7 set, the IN direction, and 0x02 is OUT.
        device.device = new UsbHandler(scanner, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0));
        return device;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and throws AssertionError after 30 seconds, so a capture that never
        // ends fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    // The capture has ended once the listener has the image and both threads are done.
    public static void waitForCapture(QuanoNixSlim3Device device, Listener listener) throws InterruptedException {
        waitFor(() -> listener.count > 0 && !device.isCapturing() && !device.processing);
    }

    @Test
    public void run() throws Exception {
        List<byte[]> frames = new ArrayList<byte[]>();
        // The frames property is required: without it getProperty returns null and split throws.
        for (String name : System.getProperty("frames").split(",")) {
            frames.add(Files.readAllBytes(Paths.get(name)));
        }
        // out defaults to the working directory and is created if absent.
        Path out = Files.createDirectories(Paths.get(System.getProperty("out", ".")));

        Slim3Scanner scanner = new Slim3Scanner(frames, false);
        QuanoNixSlim3Device device = connect(scanner);
        device.setDeviceInfo(0);
        System.out.println("Device: " + device.deviceInfo.deviceName + ", serial " + device.deviceInfo.deviceSN
                + ", SDK " + device.deviceInfo.versionSDK + ", " + device.deviceInfo.scannerType
                + "; scanner in " + (scanner.userMode ? "user" : "factory") + " mode");

        CaptureOption option = new CaptureOption();
        option.captureImage = true;
        Listener listener = new Listener();
        device.captureSingle(option, listener, false);
        waitForCapture(device, listener);
        System.out.println("Captured " + listener.image.getWidth() + "x" + listener.image.getHeight()
                + ", finger " + listener.state.isFinger);
        // Arrays.copyOf cuts or zero-pads the raw buffer to exactly BUFFER_SIZE bytes.
        Files.write(out.resolve("capture.raw"), Arrays.copyOf(device.getCaptureImageAsRAW_8(), device.BUFFER_SIZE));
        Files.write(out.resolve("capture.iso"), device.getCaptureImageAs19794_4());
        System.out.println("capture.raw " + Files.size(out.resolve("capture.raw")) + " bytes, capture.iso "
                + Files.size(out.resolve("capture.iso")) + " bytes");

        Listener preview = new Listener();
        // The 3-second timeout outlasts the 1-second sleep, so abortCapturing, not the timeout,
        // ends this stream.
        device.captureTimeout = 3000;
        device.startCapturing(option, preview);
        Thread.sleep(1000);
        device.abortCapturing();
        waitFor(() -> !device.isCapturing());
        System.out.println("Preview frames: " + preview.count + "; capturing ended: " + !device.isCapturing());
    }
}
