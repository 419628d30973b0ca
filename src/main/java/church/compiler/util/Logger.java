/*
 * Prints log lines tagged with a coloured level using ANSI escape codes. Info prints only while
 * VERBOSE is set, warnings go to standard output, and errors go to standard error and are also
 * thrown when RAISE_EXCEPTION_ON_ERROR is set.
 */
package church.compiler.util;

import java.io.PrintStream;

public class Logger {
    /**
     * The reset sequence after the text stops the colour from running into the message.
     */
    private static String getType(String colour, String txt) {
        return colour+txt+"\033[0m";
    }

    private static final String INFO = getType("\u001B[32m","INFO "),
                                WARN = getType("\033[33m","WARN "),
                               ERROR = getType("\033[31m","ERROR");

    public static boolean RAISE_EXCEPTION_ON_ERROR = false, INTERNAL=true, VERBOSE=true;

    private String source;
    public Logger(Class clazz) {this.source = clazz.getSimpleName();}

    private void println(PrintStream s, String m, String msg) {
        // %20.20s pads or cuts the class's simple name to exactly 20 characters so messages line
        // up.
        s.println(m+" "+(INTERNAL ? String.format("%20.20s", source)+": " : "")+msg);
    }

    public void info(String msg) {if (VERBOSE) println(System.out, INFO, msg);}

    public void warn(String msg) {println(System.out, WARN, msg);}

    public void error(String msg) {
        println(System.err, ERROR, msg);
        if (RAISE_EXCEPTION_ON_ERROR) {throw new RuntimeException(msg);}
    }
}
