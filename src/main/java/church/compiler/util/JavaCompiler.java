/*
 * Runs the platform's system Java compiler in process and returns its exit code, where zero means
 * success.
 */
package church.compiler.util;

public class JavaCompiler {
    private static int compile(String[] srcs, String[] options) {
        // Null streams make the compiler use standard input, output and error.
        return javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, Arrays2.append(options, srcs));
    }

    public static int compile(String classPath, String sourceOutput, String outputClassFiles, String[] srcs) {
        // -proc:none turns off annotation processing, and -sourcepath lets the compiler find other
        // generated sources.
        return compile(srcs, new String[]{"-proc:none", "-classpath", classPath, "-sourcepath", sourceOutput, "-d", outputClassFiles});
    }

    public static int compile(String sourceOutput, String outputClassFiles, String[] srcs) {
        return compile(srcs, new String[]{"-classpath", sourceOutput, "-d", outputClassFiles});
    }
}
