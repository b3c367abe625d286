/*
 * Maps each command category to its numeric code, read through code(); the codes run from 0x01 to
 * 0x03.
 */
package app.quanonix.command;

// Command type, byte 2 of a packet.
public enum CommandType {
    CMT_DEVICE_CTRL(0x01),
    CMT_RECEIVE_DATA(0x02),
    CMT_CAPTURE(0x03);

    private final int code;

    CommandType(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
