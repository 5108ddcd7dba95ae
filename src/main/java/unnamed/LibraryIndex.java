/*
 * Lists the .py files directly in a library folder, read fresh and sorted by path on every call.
 */
package unnamed;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The built-in library modules, shipped as .py files in a folder.
 */
public final class LibraryIndex {
    /**
     * The path is relative, so it resolves against the working directory.
     */
    public static final LibraryIndex defaultLibrary = new LibraryIndex(new File("python", "library"));

    private final File folder;

    public LibraryIndex(File folder) {
        this.folder = folder;
    }

    public List<File> getFiles() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".py"));
        // A missing folder, or one that cannot be listed, gives an empty list instead of an error.
        if (files == null) {
            return Collections.emptyList();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }
}
