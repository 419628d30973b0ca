/*
 * Static helpers for names and text. They split dotted and '$'-nested class names, strip or read
 * file extensions, turn class names into slash paths and back, join elements with commas, and
 * search character sequences and StringBuilders.
 */
package church.compiler.util;

import java.util.Arrays;
import java.util.function.Function;

public class Strings {
    /**
     * An empty string throws StringIndexOutOfBoundsException, since substring(0, 1) needs at least
     * one character.
     */
    public static String capitalise(String s) {
        return s.substring(0, 1).toUpperCase()+s.substring(1);
    }

    public static String unCapitalise(String s) {
        return s.substring(0, 1).toLowerCase()+s.substring(1);
    }

    /**
     * Keeps the text after the last dot; with no dot, lastIndexOf gives -1 and the whole string
     * comes back.
     */
    public static String getSimpleName(String name) {
        return name.substring(name.lastIndexOf(".")+1);
    }

    public static String replaceFirstDollarWithDot(String s) {
        return s.replaceFirst("\\$", ".");
    }

    /**
     * A '$' becomes '.' only when the character before it is neither '.' nor '$'. So "A$B" gives
     * "A.B", "A$$B" gives "A.$B", and a leading '$' stays.
     */
    public static String replaceInnerClassSeparatorsWithDots(String s) {
        boolean lastWasAValidClassCharacter=false;
        int n=s.length();
        var result=new char[n];
        for (int i=0;i<n;i++) {
            var c=s.charAt(i);
            var thisCanBeAValidClassCharacter=c!='.'&&c!='$';
            char r;
            if (lastWasAValidClassCharacter&&c=='$') {
                r='.';
            } else {
                r=c;
            }
            
            result[i]=r;
            lastWasAValidClassCharacter=thisCanBeAValidClassCharacter;
        }
        
        return new String(result);
    }

    /**
     * Only the first '$' becomes a dot before the split, so "p.A$B" becomes "p.A.B" and yields
     * "B".
     */
    public static String getNestedSimpleName(String s) {
        return getSimpleName(replaceFirstDollarWithDot(s));
    }

    /**
     * With no '$', indexOf returns -1 and substring(0, -1) throws.
     */
    public static String outerClassName(String s) {
        return s.substring(0, s.indexOf('$'));
    }

    /**
     * With no '$', indexOf returns -1, so the whole string comes back.
     */
    public static String innerClassName(String s) {
        return s.substring(s.indexOf('$')+1);
    }

    /**
     * Cuts at the last dot anywhere in the string, so a dot in a directory counts: "a.b/C" gives
     * "a".
     */
    public static String removeExtensionIfPresent(String name) {
        var extensionIndex = name.lastIndexOf('.');
        return extensionIndex==-1 ? name : name.substring(0, extensionIndex);
    }

    /**
     * Strips only the given extension, so "A.java" with "java" gives "A"; any other name comes
     * back unchanged.
     */
    public static String removeExtensionIfPresent(String name, String extension) {
        var dotExtension = "."+extension;
        return name.endsWith(dotExtension) ? name.substring(0, name.length()-dotExtension.length()) : name;
    }

    /**
     * pkg is prepended with no separator, so it needs its own trailing slash or dot: "p/" and
     * "A.class" give "p.A".
     */
    public static String getClassNameFromFileName(String pkg, String fileLocation) {
        var noExtension = removeExtensionIfPresent(fileLocation);
        return (pkg+noExtension).replace('/', '.');
    }

    public static String getClassNameFromFileName(String fileLocation) {
        return removeExtensionIfPresent(fileLocation).replace('/', '.');
    }

    /**
     * With no dot, lastIndexOf gives -1 and the whole name comes back.
     */
    public static String getExtension(String fileName) {
        return fileName.substring(fileName.lastIndexOf('.')+1);
    }

    /**
     * For example, "p.A" with "java" gives "p/A.java".
     */
    public static String getFileName(String packageClassName, String extension) {
        return packageClassName.replace('.','/')+"."+extension;
    }

    /**
     * Elements are separated by ", " with nothing before the first, so an empty iterable yields
     * just prefix plus suffix.
     */
    public static <T> String toString(Iterable<T> xs, Function<T, String> f, String prefix, String suffix) {
        var b=new StringBuilder();
        b.append(prefix);
        boolean firstTime=true;
        for (var x : xs) {
            if (firstTime) {firstTime=false;} else {b.append(", ");}
            b.append(f.apply(x));
        }
        b.append(suffix);
        return b.toString();
    }

    public static <T> String toString(T[] xs, Function<T, String> f, String prefix, String suffix) {
        return toString(Arrays.asList(xs), f, prefix, suffix);
    }

    public static int countOccurrences(CharSequence cs, char c) {
        var nOccurrences = 0;
        var n = cs.length();
        for (int i = 0;i < n;i++) {
            if (cs.charAt(i)==c) {
                nOccurrences++;
            }
        }
        return nOccurrences;
    }

    public static int firstOccurrenceOf(CharSequence cs, char c) {
        var n = cs.length();
        for (int i = 0;i < n;i++) {
            if (cs.charAt(i)==c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans from the end, so it returns the highest index holding c, or -1.
     */
    public static int lastOccurrenceOf(CharSequence cs, char c) {
        var n = cs.length();
        for (int i = n-1;i >= 0;i--) {
            if (cs.charAt(i)==c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks only the last match, which ends the builder exactly when it starts x.length() from
     * the end; an empty x always matches.
     */
    public static boolean stringBuilderEndsWith(StringBuilder s, String x) {
        var last = s.lastIndexOf(x);
        return last!=-1&&s.length()-last==x.length();
    }

    public static boolean stringBuilderContains(StringBuilder s, String x) {
        return s.lastIndexOf(x)!=-1;
    }
}
