package command;

/**
 * ESC/POS byte sequences sent to the thermal printers. Sequences that take a parameter end just
 * before it; the caller appends the parameter byte.
 */
public final class PrinterCommands {
    /** LF: print the buffer and feed one line. */
    public static final byte[] FEED_LINE = {0x0A};
    /** ESC d 4: print and feed four lines. */
    public static final byte[] FEED_PAPER_AND_FEED = {0x1B, 0x64, 0x04};
    /** GS V: the paper cut modes. */
    public static final byte[] CUT_MODE_1 = {0x1D, 0x56, 0x00};
    public static final byte[] CUT_MODE_2 = {0x1D, 0x56, 0x01};
    public static final byte[] CUT_MODE_3 = {0x1D, 0x56, 0x30};
    public static final byte[] CUT_MODE_A = {0x1D, 0x56, 0x41, 0x00};
    public static final byte[] FEED_PAPER_AND_CUT = {0x1D, 0x56, 0x42, 0x00};
    public static final byte[] CUT_MODE_C = {0x1D, 0x56, 0x61, 0x00};
    public static final byte[] CUT_MODE_D = {0x1D, 0x56, 0x62, 0x00};
    public static final byte[] CUT_MODE_E = {0x1D, 0x56, 0x67, 0x00};
    /** ESC a 1: centre the following lines. */
    public static final byte[] SET_ALIGN_COMMAND = {0x1B, 0x61, 0x01};
    /** ESC t: select the character code page (the page number follows). */
    public static final byte[] CHAR_SET = {0x1B, 0x74};
    /** DLE EOT 1: transmit the printer status. */
    public static final byte[] CHECK_STATUS = {0x10, 0x04, 0x01};
    /** DLE EOT 4: transmit the paper roll status. */
    public static final byte[] DO_STATUS_COMMAND = {0x10, 0x04, 0x04};
    /** DLE EOT 3: transmit the error status. */
    public static final byte[] DO_ERROR_STATUS_COMMAND = {0x10, 0x04, 0x03};
    /** DLE EOT 2: transmit the offline cause. */
    public static final byte[] M_STATUS_COMMAND = {0x10, 0x04, 0x02};
    /** GS a 255: enable automatic status back. */
    public static final byte[] ASB_COMMAND = {0x1D, 0x61, (byte) 0xFF};
    /** GS I 1: transmit the printer model id (read with the bundled rx assets). */
    public static final byte[] RX_ASSET_COMMAND = {0x1D, 0x49, 0x01};
    /** GS ( E: enter the user settings mode (the function follows). */
    public static final byte[] SETTINGS_MODE_PREFIX = {0x1D, 0x28, 0x45, 0x03, 0x00};
    /** ESC L: select page mode. */
    public static final byte[] SET_PAGE_MODE = {0x1B, 0x4C};
    /** ESC t 0 without leaving the current mode. */
    public static final byte[] SET_CODEPAGE_WITHOUT_MODE_CHANGE = {0x1B, 0x74, 0x00};
    /** GS r 1: transmit the spooling status. */
    public static final byte[] COMMAND_SPOOLING_STATUS = {0x1D, 0x72, 0x01};
    /** CAN: clear the page buffer. */
    public static final byte[] CLEAN_PAGE = {0x18};
    /** The head notice and the head-overheat notice (the head count follows). */
    public static final byte[] NOTICE_PRINTER = {0x1D, 0x28, 0x4E, 0x02, 0x00, 0x30};
    public static final byte[] NOTICE_PRINTER_OVERHEAT = {0x1D, 0x28, 0x4E, 0x02, 0x00, 0x31};
}
