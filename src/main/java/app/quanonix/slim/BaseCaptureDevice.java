/*
 * Abstract base holding what a concrete capture device shares: its USB handler, device info, the
 * capture option and settings, the captured flag and the last error code. Subclasses supply
 * notifyCapture and the device calls.
 */
package app.quanonix.slim;

import com.suprema.IQuanoNixDevice;

import app.quanonix.CaptureListener;
import app.quanonix.usb.UsbHandler;

/**
 * State and calls shared by the capture devices.
 */
public abstract class BaseCaptureDevice implements IQuanoNixDevice {

    // USB 연결, 앱이 설정
    public UsbHandler device;

    public DeviceInfo deviceInfo = new DeviceInfo();
    public String sdkVersion = "1.0.0";

    public boolean isCaptured = false;
    public ErrorCode lastErrorCode = ErrorCode.OK;
    public CaptureOption captureOption;

    // Milliseconds a stream runs before it stops by itself.
    public int captureTimeout = 5000;
    // Index into the DIV table of the capture thread, 0 to 7.
    public int sensitivity = 4;

    public abstract boolean notifyCapture(CaptureListener listener, byte[] image, int width, int height, boolean isFinger);

    /**
     * Returns null and records ERR_NOT_SUPPORTED, so a caller learns why only from lastErrorCode.
     */
    public TemplateData extractTemplate() {
        // This device has no template extractor.
        lastErrorCode = ErrorCode.ERR_NOT_SUPPORTED;
        return null;
    }
}
