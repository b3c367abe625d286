/*
 * Holds one device connection and its two endpoints; send and read are write and readBulk with the
 * one-second DEFAULT_TIMEOUT, and each call blocks until the transfer ends or times out.
 */
package app.quanonix.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;

/**
 * The USB link to the scanner: every transfer is a bulk transfer on its IN or OUT endpoint.
 */
public class UsbHandler {

    public final int DEFAULT_TIMEOUT = 1000;

    public UsbDeviceConnection connection;
    public UsbEndpoint endpointIn;
    public UsbEndpoint endpointOut;

    public UsbHandler(UsbDeviceConnection connection, UsbEndpoint endpointIn, UsbEndpoint endpointOut) {
        this.connection = connection;
        this.endpointIn = endpointIn;
        this.endpointOut = endpointOut;
    }

    public int write(byte[] data, int length, int timeout) {
        // Returns the number of bytes sent, or a negative value on failure or timeout.
        return connection.bulkTransfer(endpointOut, data, length, timeout);
    }

    public int send(byte[] data, int length) {
        return write(data, length, DEFAULT_TIMEOUT);
    }

    // 수신된 바이트, 실패하면 null
    public byte[] read(int length) {
        return readBulk(length, DEFAULT_TIMEOUT);
    }

    public byte[] readBulk(int size, int timeout) {
        byte[] buffer = new byte[size];
        int received = connection.bulkTransfer(endpointIn, buffer, size, timeout);
        // A short read is trimmed, so 62 bytes received on a 512-byte request give a 62-byte
        // array; zero bytes received give an empty array, not null.
        return received < 0 ? null : Arrays.copyOf(buffer, received);
    }
}
