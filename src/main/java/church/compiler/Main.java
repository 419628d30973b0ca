/*
 * Drives compilation from the command line: main reads flag values, sets the logger flags and
 * optionally deletes earlier output, then builds a ChurchClassLoader from the paths,
 * ToJava::generate and a URLClassLoader over the runtime classpath. Each .church argument is
 * compiled by asking that loader for the class named after the file's path relative to the church
 * path. With -run, the loaded class's main is then invoked reflectively. Cleaning runs before
 * either loader is created, so deleted output is gone before any class is loaded.
 */
package church.compiler;

import church.compiler.gen.ToJava;
import church.compiler.io.Files;
import church.compiler.util.Arrays2;
import church.compiler.util.ChurchClassLoader;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

public class Main {

    private static final Logger LOG = LogManager.getLogger(Main.class);

    public static final File RESOURCES_DIR = new File("Compiler/resources/");

    /**
     * Resolves str against dir, or against the working directory when dir is null; a missing file
     * only logs a warning and is still returned.
     */
    private static File createFileAndTest(File dir, String str) {
        File file = dir == null ? new File(str) : new File(dir, str);

        if (!file.exists()) {
            LOG.warn("File '" + str + "' provided in command line arguments does not exist. ");
        }

        return file;
    }

    private static File createFileAndTest(String str) {
        return createFileAndTest(null, str);
    }

    /**
     * Splits on colons with any surrounding whitespace, so "a : b" yields the two files a and b.
     */
    private static File[] getFiles(String val) {
        return Arrays.stream(val.split("[\\s]*:[\\s]*")).map(Main::createFileAndTest).toArray(File[]::new);
    }

    /**
     * Takes the first occurrence of key that has a following argument; a key given as the last
     * argument is passed over, and the default is split instead.
     */
    private static File[] findValue(String[] args, String key, String defVal) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals(key) && i + 1 < args.length) {
                return getFiles(args[i + 1]);
            }
        }
        return getFiles(defVal);
    }

    /**
     * A class without a public main(String[]) is silently skipped; any exception thrown inside
     * main surfaces as InvocationTargetException.
     */
    public static void run(Class<?> clazz, boolean verbose) throws IllegalAccessException, InvocationTargetException {
        try {
            Method mainMethod = clazz.getMethod("main", String[].class);

            if (verbose) {
                LOG.info("Running: " + clazz.getName() + "...");
            }
            // The String[] is wrapped in an Object[] so that invoke passes it as the single
            // argument instead of spreading it as the varargs array.
            mainMethod.invoke(null, new Object[] { new String[] {} });
        } catch (NoSuchMethodException dismissed) {
            //ignored
        }
    }

    public static void run(Class<?> clazz) throws IllegalAccessException, InvocationTargetException {
        run(clazz, true);
    }

    public static void main(String[] args) {
        LOG.info(Main.class.getName() + ":main(args = " + Arrays.toString(args) + ")");

        // With no arguments, only a usage example is logged before exiting.
        if (args.length == 0) {
            LOG.info("e.g. church -verbose -internal -clean -churchpath church -javapath java -javaout java -classout classes com/acme/test/HelloWorld.church");
            System.exit(0);
        }

        String churchHome = System.getProperty("church.home", ".");
        // sdk is true when church.home does not end with "/sdk"; then verbose and internal logging
        // are forced on, and runtime classes come from "/RunTime/classes" instead of
        // "/lib/rt.jar", e.g. the default "." gives "./RunTime/classes".
        boolean sdk = !churchHome.endsWith("/sdk");

        Logger.VERBOSE = sdk || Arrays2.contains(args, "-verbose");
        Logger.INTERNAL = sdk || Arrays2.contains(args, "-internal");

        LOG.info("Working directory: " + System.getProperty("user.dir"));
        LOG.info("Java home: " + System.getProperty("java.home"));
        LOG.info("Church home: " + churchHome);
        String runtimeClasses = churchHome + (sdk ? "/RunTime/classes" : "/lib/rt.jar");
        LOG.info("Runtime classes = " + runtimeClasses);

        // Only the first entry of a colon-separated -cp value is used.
        File classPath = findValue(args, "-cp", runtimeClasses)[0];

        File[] churchPaths = findValue(args, "-churchpath", ".");
        // Checked only when assertions are enabled; otherwise extra church paths are ignored here.
        assert churchPaths.length == 1;
        File churchPath = churchPaths[0];

        File[] javaPaths = findValue(args, "-javapath", ".");
        File javaOut = findValue(args, "-javaout", ".")[0];
        File classOut = findValue(args, "-classout", ".")[0];
        boolean runAfter = Arrays2.contains(args, "-run");

        if (Arrays2.contains(args, "-clean")) {
            // Removes generated class and Java files from the output directories before anything
            // is compiled.
            Files.recursivelyRemoveAllFilesMatching(classOut, Files.CLASS_FILE_TYPE);
            Files.recursivelyRemoveAllFilesMatching(javaOut, Files.JAVA_FILE_TYPE);
        }

        URLClassLoader urlLoader = new URLClassLoader(new URL[]{Files.toURL(classPath)});

        ChurchClassLoader churchLoader = new ChurchClassLoader(churchPaths ,javaPaths, javaOut, classOut,
                ToJava::generate, urlLoader);

        // Only arguments ending in ".church" count as sources, each resolved against the church
        // path.
        File[] churchSourceFiles = Arrays.stream(args).filter(arg -> arg.endsWith(".church"))
                .map(arg -> createFileAndTest(churchPath, arg)).toArray(File[]::new);

        for (File file : churchSourceFiles) {
            try {
                // Loading the class through the Church loader is what triggers compilation.
                Class<?> clazz = churchLoader.loadClass(Files.getClassNameFromRelativePath(churchPath, file));

                LOG.info("Compiled: " + clazz.getName());

                if (runAfter) {
                    try {
                        run(clazz);
                    } catch (IllegalAccessException | InvocationTargetException dismiss) {
                        // A runtime failure is rethrown and stops the remaining files, whereas a
                        // compile failure below is only logged and the loop continues.
                        LOG.error("Runtime error: " + file);
                        throw new RuntimeException(dismiss);
                    }
                }
            } catch (ClassNotFoundException dismiss) {
                LOG.error("Failed to compile: " + file);
            }
        }
    }

    /**
     * Loads className through the given loader, then runs its main with logging.
     */
    public static void compileAndRun(ChurchClassLoader loader, String className) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
        run(loader.loadClass(className));
    }
}
