/*
 * Runnable that makes one captureSingle call with the stored device, option and listener and with
 * autoContinuous false, so a capture can run on a thread other than the caller's; the fields are
 * read only when run executes.
 */
package app.quanonix.slim;

import com.suprema.IQuanoNixDevice;
import com.suprema.IQuanoNixDevice.CaptureOption;

import app.quanonix.CaptureListener;

/**
 * Runs a single capture on its own thread.
 */
public class CaptureTask implements Runnable {

    public IQuanoNixDevice device;
    public CaptureOption option;
    public CaptureListener listener;

    public CaptureTask(IQuanoNixDevice device, CaptureOption option, CaptureListener listener) {
        this.device = device;
        this.option = option;
        this.listener = listener;
    }

    @Override
    public void run() {
        device.captureSingle(option, listener, false);
    }
}
