/*
 * Turns numeric command types and raw payloads into printer byte sequences and passes them to
 * connectivityManager.c, in most branches after recording the type with
 * PrinterCommandHandler.setPendingCommand. The constructor builds the command handler first and
 * passes it into the connectivity manager, so both share one Context and one Handler. matchModel
 * should run before model-dependent commands, because modelId stays 0 until a name matches, and
 * cases 11, 26, 27 and 32 of sendCommand branch on it. The state exposed to other classes is the
 * pending density and level, the code page, the model id and the device id. The device id is also
 * sent as the object of every message this class posts.
 */
package printer;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bixolon.printer.connectivity.ConnectivityManager;

import command.PrinterCommands;
import config.LogConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class PrinterManager {

    private Context context;
    /**
     * Target for the messages posted here: what 3 for a refused command 11 and what 13 for a
     * missing update file, each carrying deviceId as its object. The same Handler is also given to
     * the command handler.
     */
    private Handler handler;
    /**
     * Zero until matchModel recognises a name.
     */
    private int modelId;
    /**
     * -1 means no code page has been chosen. Commands 10, 11 and 27 set it, and reset puts it back
     * to -1.
     */
    private int codePage = -1;
    /**
     * Values captured by commands 17 and 15. The bytes those commands send do not carry the value,
     * so the numbers are kept here for getPendingDensity and getPendingLevel, and the package
     * setters can overwrite them.
     */
    private int pendingDensity;
    private int pendingLevel;
    private ConnectivityManager connectivityManager;
    private PrinterCommandHandler commandHandler;
    private final int deviceId;

    public PrinterManager(int deviceId,
            Context context, Handler handler, Looper serviceLooper) {
        this.context = context;
        this.handler = handler;

        this.deviceId = deviceId;

        // Without a service looper the handler is built with the shorter constructor. Either way
        // it exists before the connectivity manager, which takes it as a constructor argument.
        if (serviceLooper == null) {
            commandHandler = new PrinterCommandHandler(PrinterManager.this, this.context, this.handler);
        } else {
            commandHandler = new PrinterCommandHandler(PrinterManager.this, this.context, this.handler,serviceLooper);
        }
        connectivityManager = new ConnectivityManager(this.context,commandHandler);
    }

    /**
     * Clears the code page and the command handler, then calls connectivityManager.b. modelId and
     * the pending density and level are kept.
     */
    public void reset() {
        codePage = -1;
        commandHandler.clear();
        connectivityManager.b();
    }

    /**
     * value is read only by types 5 (cut variant), 10, 11 and 27 (code page), 15, 17 and 32. Any
     * type without a case sends nothing.
     */
    public void sendCommand(int type, int value) {
        ByteBuffer byteBuffer;

        // Only case 32 uses this. Zero means the model has no entry, and then nothing is sent.
        int headCount = 0;
        switch (type) {
            case 3:
                commandHandler.setPendingCommand(type);
                connectivityManager.c(PrinterCommands.FEED_LINE);
                break;
            case 4:
                commandHandler.setPendingCommand(type);
                connectivityManager.c(PrinterCommands.FEED_PAPER_AND_FEED);
                break;
            case 5:
                byteBuffer = ByteBuffer.allocate(PrinterCommands.CUT_MODE_1.length);

                // Codes 1 to 3 and 65 to 69 each pick one fixed sequence, and 66 picks the
                // feed-and-cut sequence.
                switch (value) {
                    case 1:
                        byteBuffer = ByteBuffer.wrap(PrinterCommands.CUT_MODE_1);
                        break;
                    case 2:
                        byteBuffer = ByteBuffer.wrap(PrinterCommands.CUT_MODE_2);
                        break;
                    case 3:
                        byteBuffer = ByteBuffer.wrap(PrinterCommands.CUT_MODE_3);
                        break;
                    case 65:
                        byteBuffer = ByteBuffer.wrap(PrinterCommands.CUT_MODE_A);
                        break;
                    case 66:
                        byteBuffer = ByteBuffer.wrap(PrinterCommands.FEED_PAPER_AND_CUT);
                        break;
                    case 67:
                        byteBuffer = ByteBuffer.wrap(PrinterCommands.CUT_MODE_C);
                        break;
                    case 68:
                        byteBuffer = ByteBuffer.wrap(PrinterCommands.CUT_MODE_D);
                        break;
                    case 69:
                        byteBuffer = ByteBuffer.wrap(PrinterCommands.CUT_MODE_E);
                        break;
                }

                commandHandler.setPendingCommand(type);
                connectivityManager.c(byteBuffer.array());
                break;
            // All three types send the same alignment bytes, so the only difference between them
            // here is the type passed to setPendingCommand.
            case 7:
            case 8:
            case 25:
                commandHandler.setPendingCommand(type);
                connectivityManager.c(PrinterCommands.SET_ALIGN_COMMAND);
                break;
            // Appends the code page as one byte after CHAR_SET. The cast keeps the low 8 bits, so
            // value 300 is sent as 44. No pending type is recorded for this command.
            case 10:
                byteBuffer = ByteBuffer.allocate(PrinterCommands.CHAR_SET.length + 1);

                codePage = value;

                byteBuffer.put(PrinterCommands.CHAR_SET);
                byteBuffer.put((byte) codePage);

                connectivityManager.c(byteBuffer.array());
                break;
            case 11:
                // Only for these models, and only when "rx" assets are bundled
                if (modelId != 310 && modelId != 312 && modelId != 330 && modelId != 350
                        && modelId != 1002 && modelId != 1032 && modelId != 35025
                        && modelId != 35072 && modelId != 35272) {
                    // Posts what 3, arg1 11, arg2 -1, with deviceId as the object, and sends
                    // nothing.
                    handler.obtainMessage(3, 11, -1, Integer.valueOf(deviceId)).sendToTarget();
                    break;
                }
                AssetManager assets = context.getAssets();
                try {
                    // The break inside this block leaves the whole switch and skips the message
                    // below. An empty rx folder, or an IOException while listing it, falls through
                    // to the message instead. codePage changes only on success.
                    if (assets.list("rx").length > 0) {
                        codePage = value;
                        commandHandler.setPendingCommand(type);
                        connectivityManager.c(PrinterCommands.RX_ASSET_COMMAND);
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                handler.obtainMessage(3, 11, -1, Integer.valueOf(deviceId)).sendToTarget();
                break;
            case 13:
                commandHandler.setPendingCommand(type);
                connectivityManager.c(PrinterCommands.CUT_MODE_E);
                break;
            // Types 14 and 16 send the settings-mode prefix followed by byte 1 and differ only in
            // the recorded type. Types 15 and 17 send exactly the same bytes.
            case 14:
            case 16:
                byteBuffer = ByteBuffer.allocate(PrinterCommands.SETTINGS_MODE_PREFIX.length + 1);

                byteBuffer.put(PrinterCommands.SETTINGS_MODE_PREFIX);
                byteBuffer.put((byte) 1);

                commandHandler.setPendingCommand(type);
                connectivityManager.c(byteBuffer.array());
                break;
            case 15:
                byteBuffer = ByteBuffer.allocate(PrinterCommands.SETTINGS_MODE_PREFIX.length + 1);

                byteBuffer.put(PrinterCommands.SETTINGS_MODE_PREFIX);
                byteBuffer.put((byte) 1);

                pendingLevel = value;

                commandHandler.setPendingCommand(type);
                connectivityManager.c(byteBuffer.array());
                break;
            case 17:
                byteBuffer = ByteBuffer.allocate(PrinterCommands.SETTINGS_MODE_PREFIX.length + 1);

                byteBuffer.put(PrinterCommands.SETTINGS_MODE_PREFIX);
                byteBuffer.put((byte) 1);

                pendingDensity = value;

                commandHandler.setPendingCommand(type);
                connectivityManager.c(byteBuffer.array());
                break;
            case 18:
                commandHandler.setPendingCommand(type);
                connectivityManager.c(PrinterCommands.DO_STATUS_COMMAND);
                break;
            case 24:
                commandHandler.setPendingCommand(type);
                connectivityManager.c(PrinterCommands.ASB_COMMAND);
                break;
            // Page mode here, and the code page change in case 27, apply only to model 275. For
            // any other model nothing is sent, and for 27 codePage is left as it was.
            case 26:
                if (modelId == 275) {
                    commandHandler.setPendingCommand(type);
                    connectivityManager.c(PrinterCommands.SET_PAGE_MODE);
                }
                break;
            case 27:
                if (modelId == 275) {
                    codePage = value;

                    commandHandler.setPendingCommand(type);
                    connectivityManager.c(PrinterCommands.SET_CODEPAGE_WITHOUT_MODE_CHANGE);
                }
                break;
            case 28:
                commandHandler.setPendingCommand(type);
                connectivityManager.c(PrinterCommands.COMMAND_SPOOLING_STATUS);
                break;
            case 29:
                commandHandler.setPendingCommand(type);
                connectivityManager.c(PrinterCommands.CLEAN_PAGE);
                break;
            case 30:
                commandHandler.setPendingCommand(type);
                connectivityManager.c(PrinterCommands.M_STATUS_COMMAND);
                break;
            case 31:
                commandHandler.setPendingCommand(type);
                connectivityManager.c(PrinterCommands.DO_ERROR_STATUS_COMMAND);
                break;
            // Picks a per-model byte to append to the notice sequence. For example, model 330
            // gives 7, so the buffer ends with byte 7. Models 0, 300, 400, 1002 and 2002 have no
            // entry and send nothing.
            case 32:
                switch (modelId) {
                    case 150:
                    case 275:
                    case 310:
                    case 312:
                    case 350:
                        headCount = 56;
                        break;
                    case 330:
                    case 35025:
                        headCount = 7;
                        break;
                    case 1032:
                        headCount = 1;
                        break;
                    case 35072:
                    case 35272:
                        headCount = 2;
                        break;
                }

                if (headCount > 0) {
                    byteBuffer = ByteBuffer.allocate(
                            PrinterCommands.NOTICE_PRINTER.length + 1);

                    // value 0 selects the plain notice and any other value selects the overheat
                    // notice. No pending type is recorded for this command.
                    if (value == 0) {
                        byteBuffer.put(PrinterCommands.NOTICE_PRINTER);
                    } else {
                        byteBuffer.put(PrinterCommands.NOTICE_PRINTER_OVERHEAT);
                    }

                    byteBuffer.put((byte) headCount);

                    connectivityManager.c(byteBuffer.array());
                }
                break;
        }
    }

    /**
     * For types 9, 19, 20 and 22 the caller's bytes are sent after the type is recorded, and 19
     * and 20 then add FEED_PAPER_AND_CUT. Type 21 treats data as a file path instead. Other types
     * do nothing.
     */
    public void sendData(int type, byte[] data) {
        switch (type) {
            case 9:
                commandHandler.setPendingCommand(type);
                connectivityManager.c(data);
                break;
            case 19:
                commandHandler.setPendingCommand(type);
                connectivityManager.c(data);
                connectivityManager.c(PrinterCommands.FEED_PAPER_AND_CUT);
                break;
            case 22:
                commandHandler.setPendingCommand(type);
                connectivityManager.c(data);
                break;
            case 20:
                commandHandler.setPendingCommand(type);
                connectivityManager.c(data);
                connectivityManager.c(PrinterCommands.FEED_PAPER_AND_CUT);
                break;
            case 21:
                // The bytes are decoded with the platform default charset. The suffix test has no
                // dot, so any path ending in those three letters passes. Other paths are ignored
                // without any message.
                File update_file = new File(new String(data));
                if (new String(data).endsWith("bin") || new String(data).endsWith("fls")) {
                    InputStream fin;
                    try {
                        fin = new FileInputStream(update_file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // A missing file posts what 13 with deviceId as the object and sends
                        // nothing.
                        handler.obtainMessage(13, Integer.valueOf(deviceId)).sendToTarget();
                        break;
                    }

                    byte[] imageData;
                    try {
                        imageData = new byte[fin.available()];
                        fin.read(imageData);
                    } catch (IOException e1) {
                        // A read failure sends nothing and posts no message. The finally block
                        // closes the stream on both paths.
                        e1.printStackTrace();
                        break;
                    } finally {
                        try {
                            fin.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    connectivityManager.c(imageData);

                    commandHandler.setPendingCommand(21);
                }
                break;
        }
    }

    /**
     * A null array is ignored. Only an array whose content equals CHECK_STATUS records pending
     * type 0; any other bytes leave the pending type as it was. With feed, pending type 1 is
     * recorded and FEED_PAPER_AND_CUT follows the bytes.
     */
    public void sendBytes(byte[] bytes, boolean feed) {
        if (bytes == null) {
            return;
        }

        if (Arrays.equals(bytes, PrinterCommands.CHECK_STATUS)) {
            commandHandler.setPendingCommand(0);
        }

        connectivityManager.c(bytes);

        if (feed) {
            commandHandler.setPendingCommand(1);
            connectivityManager.c(PrinterCommands.FEED_PAPER_AND_CUT);
        }
    }

    /* package */ int getPendingDensity() {
        return pendingDensity;
    }

    /* package */ int getPendingLevel() {
        return pendingLevel;
    }

    public int getModelId() {
        return modelId;
    }

    /* package */ int getDeviceId() {
        return deviceId;
    }

    /* package */ void setPendingDensity(int density) {
        // Package-only writers that overwrite the values captured by sendCommand types 17 and 15.
        pendingDensity = density;
    }

    /* package */ void setPendingLevel(int level) {
        pendingLevel = level;
    }

    /**
     * Returns -1 until commands 10, 11 or 27 choose a code page, and again after reset.
     */
    public int getCodePage2() {
        if (DEBUG) Log.d("ServiceManager", "getCodePage(): " + codePage);
        return codePage;
    }

    /* package */ boolean matchModel(String address) {
        // Sets modelId for the first substring found, testing in this fixed order. When none is
        // found it returns false and leaves modelId unchanged. Where one substring contains
        // another, the longer one must be tested first: the branch giving 35025 comes before the
        // one giving 350, or those names would get 350. A null address throws
        // NullPointerException.
        if (address.indexOf("SPP-R200II") >= 0) {
            modelId = 2002;
            if (DEBUG) Log.d("ServiceManager", "SPP-R200II");
            return true;
        } else if (address.indexOf("SPP-R300") >= 0) {
            modelId = 300;
            if (DEBUG) Log.d("ServiceManager", "SPP-R300");
            return true;
        } else if (address.indexOf("SPP-R400") >= 0) {
            modelId = 400;
            if (DEBUG) Log.d("ServiceManager", "SPP-R400");
            return true;
        } else if (address.indexOf("SRP-350IIOBE") >= 0) {
            modelId = 35025;
            if (DEBUG) Log.d("ServiceManager", "SRP-350IIOBE");
            return true;
        } else if (address.indexOf("SRP-350II") >= 0) {
            modelId = 350;
            if (DEBUG) Log.d("ServiceManager", "SRP-350II");
            return true;
        } else if (address.indexOf("SRP-350plusII") >= 0) {
            modelId = 35072;
            if (DEBUG) Log.d("ServiceManager", "SRP-350plusII");
            return true;
        } else if (address.indexOf("SRP-352plusII") >= 0) {
            modelId = 35272;
            if (DEBUG) Log.d("ServiceManager", "SRP-352plusII");
            return true;
        } else if (address.indexOf("SRP-F310") >= 0) {
            modelId = 310;
            if (DEBUG) Log.d("ServiceManager", "SRP-F310");
            return true;
        } else if (address.indexOf("SRP-F312") >= 0) {
            modelId = 312;
            if (DEBUG) Log.d("ServiceManager", "SRP-F312");
            return true;
        } else if (address.indexOf("SRP-330") >= 0) {
            modelId = 330;
            if (DEBUG) Log.d("ServiceManager", "SRP-330");
            return true;
        } else if (address.indexOf("SPP-100II") >= 0) {
            modelId = 1002;
            if (DEBUG) Log.d("ServiceManager", "SPP-100II");
            return true;
        } else if (address.indexOf("SRP-275") >= 0) {
            modelId = 275;
            if (DEBUG) Log.d("ServiceManager", "SRP-275");
            return true;
        } else if (address.indexOf("SRP-150") >= 0) {
            modelId = 150;
            if (DEBUG) Log.d("ServiceManager", "SRP-150");
            return true;
        } else if (address.indexOf("STP-103II") >= 0) {
            modelId = 1032;
            if (DEBUG) Log.d("ServiceManager", "STP-103II");
            return true;
        }
        return false;
    }

    /**
     * Taken from LogConfig. It guards the debug logging in getCodePage2 and matchModel.
     */
    public static final boolean DEBUG = LogConfig.DEBUG;
}
