/*
 * Starts sh, or su when isRoot is set, writes the command and then exit to its standard input,
 * reads all standard output and then all error output, and waits for the exit code. It returns the
 * three in a CommandResult. If starting or reading throws, result stays -1 and error holds the
 * exception's text.
 */
package com.valletix.student.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a command in a shell (as root through su when asked) and collects what it printed.
 */
public class ShellUtils {
    public static final String LINE_END = "\n";

    public static class CommandResult {
        /** The shell's exit code, -1 when it could not run. */
        public int result;
        /** Its standard output, lines joined by LINE_END. */
        public String output;
        /** Its error output. */
        public String error;
    }

    public static CommandResult execCommand(String command, boolean isRoot) {
        CommandResult commandResult = new CommandResult();
        commandResult.result = -1;
        try {
            Process process = new ProcessBuilder(isRoot ? "su" : "sh").start();
            // Closing standard input after the command and exit lets the shell end, so the reads
            // below reach the end of their streams.
            try (OutputStream in = process.getOutputStream()) {
                in.write((command + LINE_END + "exit" + LINE_END).getBytes(StandardCharsets.UTF_8));
            }
            commandResult.output = read(process.getInputStream());
            commandResult.error = read(process.getErrorStream());
            commandResult.result = process.waitFor();
        } catch (IOException e) {
            commandResult.error = e.toString();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            commandResult.error = e.toString();
        }
        // Output is still null only when an exception came before it was read, and it is then made
        // empty.
        if (commandResult.output == null) {
            commandResult.output = "";
        }
        return commandResult;
    }

    private static String read(InputStream stream) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A separator goes before every line except the first, so the lines a and b come
                // back as "a\nb", with no trailing newline.
                if (text.length() > 0) {
                    text.append(LINE_END);
                }
                text.append(line);
            }
        }
        return text.toString();
    }
}
