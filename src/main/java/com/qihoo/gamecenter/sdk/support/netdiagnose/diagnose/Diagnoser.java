package com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose;

/**
 * A network diagnosis: its progress line by line, then finished once; the report stays in a file.
 */
public interface Diagnoser {
    interface Listener {
        void onProgress(String log);

        /**
         * Called once, after the last onProgress.
         */
        void onFinished();
    }

    void startDiagnose();

    void stopDiagnose();

    boolean isRunning();

    /**
     * Where the report file is kept.
     */
    String getReportPath();
}
