/*
 * Holds the single packet type code, 0x01, whose reply carries 0x81.
 */
package app.quanonix.command;

// Packet type of a request; the reply's is the same with bit 7 set.
public enum PacketCommand {
    PAC_CMD(0x01);

    private final int code;

    PacketCommand(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
