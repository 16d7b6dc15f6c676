/*
 * Stand-in for FFmpegKit, which is not served here: it hands the command to the ffmpeg program
 * installed on this machine.
 */
package com.arthenica.ffmpegkit;

/**
 * One run of ffmpeg and everything it printed.
 */
public class Session {
    private final String logs;

    Session(String logs) {
        this.logs = logs;
    }

    public String getAllLogsAsString() {
        return logs;
    }
}
