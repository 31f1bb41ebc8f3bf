package printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayDeque;

/**
 * Receives the printer's replies from the connection and passes each one to the app's handler,
 * tagged (as Message.what) with the type of the command that was waiting for it.
 */
final class PrinterCommandHandler extends Handler {
    private final PrinterManager manager;
    private final Context context;
    private final Handler appHandler;
    private final ArrayDeque<Integer> pendingCommands = new ArrayDeque<>();

    PrinterCommandHandler(PrinterManager manager, Context context, Handler appHandler) {
        this(manager, context, appHandler, Looper.getMainLooper());
    }

    PrinterCommandHandler(PrinterManager manager, Context context, Handler appHandler, Looper looper) {
        super(looper);
        this.manager = manager;
        this.context = context;
        this.appHandler = appHandler;
    }

    /** The type of a command just sent, whose reply comes next. */
    synchronized void setPendingCommand(int type) {
        pendingCommands.add(type);
    }

    synchronized void clear() {
        pendingCommands.clear();
    }

    @Override
    public void handleMessage(Message msg) {
        Integer type;
        synchronized (this) {
            type = pendingCommands.poll();
        }
        if (type == null || appHandler == null) return;
        appHandler.obtainMessage(type, manager.getDeviceId(), 0, msg.obj).sendToTarget();
    }
}
