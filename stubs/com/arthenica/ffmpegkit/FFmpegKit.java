/*
 * Stand-in for FFmpegKit, which is not served here: it hands the command to the ffmpeg program
 * installed on this machine.
 */
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FFmpegKit {
    /**
     * Runs ffmpeg with the command's arguments on a background thread, with no standard input,
     * and hands the callback a session holding its whole output.
     */
    public static void executeAsync(String command, ExecuteCallback callback) {
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.addAll(parseArguments(command));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String logs;
                try {
                    Process p = new ProcessBuilder(args).redirectErrorStream(true)
                            .redirectInput(new File("/dev/null")).start();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    InputStream in = p.getInputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    p.waitFor();
                    logs = out.toString("UTF-8");
                } catch (Exception e) {
                    logs = e.toString();
                }
                callback.apply(new Session(logs));
            }
        }).start();
    }

    /**
     * Splits at spaces outside single or double quotes and drops the quotes:
     * -map '[a b]' gives "-map" and "[a b]".
     */
    static List<String> parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = new StringBuilder();
        boolean hayArg = false;
        char comilla = 0;
        for (char c : command.toCharArray()) {
            if (comilla != 0) {
                if (c == comilla) comilla = 0;
                else arg.append(c);
            } else if (c == '\'' || c == '"') {
                comilla = c;
                hayArg = true;
            } else if (c == ' ') {
                if (hayArg) args.add(arg.toString());
                arg.setLength(0);
                hayArg = false;
            } else {
                arg.append(c);
                hayArg = true;
            }
        }
        if (hayArg) args.add(arg.toString());
        return args;
    }
}
