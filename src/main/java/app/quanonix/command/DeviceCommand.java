/*
 * Numeric codes for factory-mode control and the bulk image transfer; a frame type code goes into
 * the high byte of DBI_MDR_BULK_IMAGE, so frame type A gives 0x0130.
 */
package app.quanonix.command;

// Factory mode commands, the bulk image command and the frame types that ride in its high byte.
public enum DeviceCommand {
    MDR_FRAME_TYPE_N(0x00),
    MDR_FRAME_TYPE_A(0x01),
    CDT_START_FACTORY_MODE(0x11),
    CDT_STOP_FACTORY_MODE(0x12),
    DBI_MDR_BULK_IMAGE(0x30);

    private final int code;

    DeviceCommand(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
