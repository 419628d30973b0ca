package church.compiler.util;

import church.compiler.io.Files;
import church.compiler.io.Resource;
import church.compiler.io.Resources;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Loads the classes of Church and Java sources, compiling them first when their classes are missing or older.
 *
 * A class that the parent (the runtime classes) has comes from the parent. Otherwise a {@code .church} file
 * under the church paths is translated by the generator into a {@code .java} file under {@code javaOut},
 * and that (or a {@code .java} file under the java paths) is compiled with javac into {@code classOut},
 * from where the class is defined. Imports of other Church files are resolved through this loader,
 * so they are compiled too.
 */
public class ChurchClassLoader extends ClassLoader {
    private static final Logger LOG = LogManager.getLogger(ChurchClassLoader.class);

    private final File[] churchPaths;
    private final File[] javaPaths;
    private final File javaOut;
    private final File classOut;
    private final Generator generator;
    private final String classPath;
    private final Set<String> inProgress = new HashSet<>();

    public ChurchClassLoader(File[] churchPaths, File[] javaPaths, File javaOut, File classOut, Generator generator, URLClassLoader parent) {
        super(parent);
        this.churchPaths = churchPaths;
        this.javaPaths = javaPaths;
        this.javaOut = javaOut;
        this.classOut = classOut;
        this.generator = generator;
        // The class path for javac is the parent's URLs as file paths, then classOut, so classes
        // compiled here can see each other.
        this.classPath = Arrays.stream(parent.getURLs()).map(ChurchClassLoader::toPath).collect(Collectors.joining(File.pathSeparator))
                + File.pathSeparator + classOut.getPath();
    }

    private static String toPath(URL url) {
        try {
            // Only file URLs work; new File rejects other schemes with IllegalArgumentException.
            return new File(url.toURI()).getPath();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gives the first path that holds the file, so earlier paths shadow later ones. Gives null if
     * no path holds it.
     */
    private static Resource find(File[] paths, String relativePath) {
        for (File path : paths) {
            Resource resource = Resources.toResource(new File(path, relativePath));
            if (resource.exists()) {
                return resource;
            }
        }
        return null;
    }

    private boolean compile(File javaFile) {
        LOG.info("Compiling: " + javaFile);
        String[] sources = {javaFile.getPath()};
        // Only a zero result from javac counts as success.
        return JavaCompiler.compile(classPath, javaOut.getPath(), classOut.getPath(), sources) == 0;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/');
        File classFile = new File(classOut, path + ".class");
        Resource church = find(churchPaths, path + "." + Files.CHURCH_EXTENSION);
        // A Church source takes precedence; the java paths are searched only when none exists.
        Resource javaSource = church == null ? find(javaPaths, path + ".java") : null;
        Resource source = church != null ? church : javaSource;
        // Compiles only when the class file is older than the source. A missing class file has
        // time 0, so it is treated as old.
        if (source != null && classFile.lastModified() < source.getLastModified()) {
            // Guards against import cycles: generating a file loads its imports through this
            // loader, which can come back here for the same name.
            if (!inProgress.add(name)) {
                throw new ClassNotFoundException(name + " is being compiled");
            }
            try {
                // A Java source is compiled where it lies; generated Java goes under javaOut.
                File javaFile = javaSource != null ? new File(javaSource.getExternalForm()) : new File(javaOut, path + ".java");
                if (church != null) {
                    LOG.info("Generating: " + javaFile + " from " + church.getExternalForm());
                    Files.writeFile(javaFile, generator.generate(church, name, Files.CHURCH_EXTENSION, this));
                }
                if (!compile(javaFile)) {
                    throw new ClassNotFoundException(name + ": javac failed on " + javaFile);
                }
            } catch (RuntimeException | AssertionError e) {
                LOG.error("Internal error in compiling " + name + ": " + e);
                if (Logger.INTERNAL) {
                    e.printStackTrace();
                }
                throw new ClassNotFoundException(name, e);
            } finally {
                // The name is removed even after a failure, so a later load can try again.
                inProgress.remove(name);
            }
        }
        // Also reached when there is no source, so a class file left in classOut is still loaded.
        if (!classFile.isFile()) {
            throw new ClassNotFoundException(name);
        }
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(classFile.toPath());
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
