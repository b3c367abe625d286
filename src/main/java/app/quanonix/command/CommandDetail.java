/*
 * Maps each device-control or capture command name to its numeric code, exposed through code().
 */
package app.quanonix.command;

// Device control and capture commands.
public enum CommandDetail {
    CDT_GET_DEV_MODE(0x10),
    CCT_LOOP(0x20),
    CCT_STOP(0x21);

    private final int code;

    CommandDetail(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
