package com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.base;

import android.content.Context;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One check of a diagnosis: its lines go to the report and to the listener, then its result.
 */
public abstract class DiagnoseItem {
    /**
     * onLog gets every line written through log(); onResult is called once per execute() with the
     * final result line.
     */
    public interface LogListener {
        void onLog(String log);

        void onResult(boolean success, String log);
    }

    protected Context context;
    private OutputStream output;
    private LogListener listener;

    public DiagnoseItem setOutput(OutputStream output) {
        this.output = output;
        return this;
    }

    public DiagnoseItem setup(Context context, LogListener listener) {
        this.context = context;
        this.listener = listener;
        return this;
    }

    /** The check itself: it logs what it finds and answers whether it passed. */
    protected abstract boolean run() throws Exception;

    protected abstract String name();

    /**
     * Each line goes to the report first and then to the listener, so both setOutput and setup
     * must come before run() logs.
     */
    protected void log(String line) {
        write(line);
        listener.onLog(line);
    }

    private void write(String line) {
        try {
            output.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // the report is best effort; the listener still gets the line
        }
    }

    /**
     * An exception from run() counts as a failure, and its text joins the result line. The result
     * goes to the report and then to the listener, once per call.
     */
    public void execute() {
        String result;
        boolean success;
        try {
            success = run();
            result = name() + (success ? ": OK" : ": FAILED");
        } catch (Exception e) {
            success = false;
            result = name() + ": FAILED " + e;
        }
        write(result);
        listener.onResult(success, result);
    }
}
