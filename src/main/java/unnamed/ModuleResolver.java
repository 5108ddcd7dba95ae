package unnamed;

import java.nio.file.Path;

/**
 * Base for resolvers that map a name and a path to a file path; root is stored as an absolute
 * path.
 */
public abstract class ModuleResolver {
    public ModuleResolver(Path root) {
        this.root = root.toAbsolutePath();
    }

    public abstract Path resolve(String name, Path path);

    public Path root;
}
