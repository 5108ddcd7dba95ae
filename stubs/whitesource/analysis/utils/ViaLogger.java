// Stand-in for the analysis logger: prints to standard error; log(message, file) appends to file.
package whitesource.analysis.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public final class ViaLogger {
    private static final ViaLogger INSTANCE = new ViaLogger();

    public static ViaLogger getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        System.err.println("[INFO] " + message);
    }

    public void log(String message, String fileName) {
        try {
            Files.write(Paths.get(fileName), (message + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            warn("Could not write to " + fileName + ": " + e.getMessage());
        }
    }

    public void debug(String message) {
        System.err.println("[DEBUG] " + message);
    }

    public void warn(String message) {
        System.err.println("[WARN] " + message);
    }
}
