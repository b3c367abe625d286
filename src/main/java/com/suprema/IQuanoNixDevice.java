/*
 * Declares the calls an app makes on the scanner and the value types passed through them. Nested
 * classes of an interface are implicitly static, so CaptureOption, FingerState and the others are
 * created without a device. Images also reach the app through the CaptureListener passed to the
 * capture calls.
 */
package com.suprema;

import app.quanonix.CaptureListener;

/**
 * The calls an app makes on a QuanoNix scanner.
 */
public interface IQuanoNixDevice {

    public class ExtractParam {
        public boolean captureTemplate = false;
    }

    /**
     * captureTemplate here and extractParam.captureTemplate are separate flags, and all start
     * false, so a new option asks for nothing.
     */
    public class CaptureOption {
        public boolean captureImage = false;
        public boolean captureTemplate = false;
        public ExtractParam extractParam = new ExtractParam();
    }

    /**
     * value() gives the int form: 0 for OK and a distinct negative number for each failure.
     */
    public enum ErrorCode {
        OK(0),
        ERR_CAPTURE_RUNNING(-1),
        ERR_NOT_SUPPORTED(-2),
        ERR_NOT_CAPTURED(-3),
        ERR_NOT_INITIALIZED(-4);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Searches values() in order; a value with no matching constant gives null, so callers
         * must check before use.
         */
        public static ErrorCode fromInt(int value) {
            for (ErrorCode code : values()) {
                if (code.value == value) return code;
            }
            return null;
        }
    }

    public class FingerState {
        public boolean isFinger;

        public FingerState(boolean isFinger) {
            this.isFinger = isFinger;
        }
    }

    public class TemplateData {
    }

    public class ImageOptions {
    }

    public enum ScannerType {
        QUANONIX_SLIM3
    }

    public class DeviceInfo {
        public String deviceName;
        public String deviceSN;
        public String versionSDK;
        public ScannerType scannerType;
    }

    void flipImageVertically();

    int setDeviceInfo(int i);

    int getBufferSize();

    boolean clearCaptureImageBuffer();

    byte[] getCapturedBuffer(ImageOptions option);

    boolean isCapturing();

    int abortCapturing();

    boolean isAutoCaptureSupported();

    int captureAuto(CaptureOption option, CaptureListener listener);

    boolean IsExtractSupported();

    boolean IsMatchSupported();

    boolean IsEnrollSupported();

    byte[] getCaptureImageAsRAW_8();

    byte[] getCaptureImageAs19794_4();

    int getImageWidth();

    int getImageHeight();

    int startCapturing(CaptureOption captureOption, CaptureListener listener);

    boolean captureSingle(CaptureOption captureOption, CaptureListener listener, boolean autoContinuous);

    void wakeUp();
}
