/*
 * Stand-in for FFmpegKit, which is not served here: it hands the command to the ffmpeg program
 * installed on this machine.
 */
package com.arthenica.ffmpegkit;

public interface ExecuteCallback {
    void apply(Session session);
}
