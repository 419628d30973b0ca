package church.compiler.util;

import church.compiler.io.Files;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

public class JavaCompiler {
    private static int compile(String[] srcs, String[] options) {
        var javaHome=System.getProperty("java.home");
        var tools=new File(javaHome, "../lib/tools.jar");
        if (!tools.exists()) {
            throw new RuntimeException("Can't find tools.jar in "+javaHome+"(it's normally here: "+javaHome+"../lib/tools.jar)");
        }
        var toolsLoader=new URLClassLoader(new URL[]{Files.toURL(tools)});
        try {
            var javacClass=toolsLoader.loadClass("com.sun.tools.javac.Main");
            var compileMethod=javacClass.getMethod("compile", String[].class);
            return (int) compileMethod.invoke(null, new Object[]{Arrays2.append(options, srcs)});
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public static int compile(String classPath, String sourceOutput, String outputClassFiles, String[] srcs) {
        return compile(srcs, new String[]{"-proc:none", "-classpath", classPath, "-sourcepath", sourceOutput, "-d", outputClassFiles});
    }

    public static int compile(String sourceOutput, String outputClassFiles, String[] srcs) {
        return compile(srcs, new String[]{"-classpath", sourceOutput, "-d", outputClassFiles});
    }
}
