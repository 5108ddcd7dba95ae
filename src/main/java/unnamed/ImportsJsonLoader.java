/*
 * Cache loader that, for a project path key, makes a fresh temporary folder with a subfolder and
 * an empty JSON settings file, runs the shared DotExporter on them and returns the resulting
 * imports path.
 */
package unnamed;

import com.google.common.cache.CacheLoader;
import com.google.common.io.Files;

import java.io.File;
import java.nio.file.Paths;

final class ImportsJsonLoader extends CacheLoader<String, String> {

    @Override
    public final String load(String s) {
        File file;
        (file = Paths.get(Files.createTempDir().getAbsolutePath(), "subdir").toFile()).mkdir();
        // The exporter reads the settings file at its start; the folder keeps its output.
        File settings = DotExporter.createEmptyTempFile();
        try {
            return (DotExporter.INSTANCE.runDotExporter(s,
                    file.getAbsolutePath(), settings.getAbsolutePath(), (s2) -> {
                    }));
        } finally {
            // Runs even if the export throws; the output folders stay.
            settings.delete();
        }
    }
}
