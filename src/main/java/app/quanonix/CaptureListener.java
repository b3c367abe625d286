/*
 * Callback contract for capture results: a device reports an image, template and finger state
 * through onCaptureEx, falls back to onCapture when that returns false, and reports failures
 * through onCaptureError with a numeric code.
 */
package app.quanonix;

import android.graphics.Bitmap;

import com.suprema.IQuanoNixDevice.CaptureOption;
import com.suprema.IQuanoNixDevice.FingerState;
import com.suprema.IQuanoNixDevice.TemplateData;

/**
 * Receives what a capture delivers. The context is the device, or the listener itself.
 */
public interface CaptureListener {

    // Returns true when the capture is handled here, so onCapture is not called after it.
    boolean onCaptureEx(Object context, CaptureOption option, Bitmap image, TemplateData template, FingerState state);

    void onCapture(Object context, FingerState state);

    void onCaptureError(Object context, int errorCode, String message);
}
