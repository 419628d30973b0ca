/*
 * Formats a source location as its path followed by the line counter's origin string, and prints
 * to standard error the source lines an interval covers, each followed by a marker line whose
 * characters are chosen per position; the two-argument overload marks positions inside the
 * interval with tildes.
 */
package church.compiler.util;

import church.compiler.parser.LineCounter;

import java.io.File;
import java.util.function.IntFunction;

/**
 * Describes places in Church sources for error reports.
 */
public class Diagnostics {

    public static String getLocationDescription(String resourcePath, LineCounter lineCounter, Interval interval) {
        return resourcePath + ":" + lineCounter.getOriginString(interval);
    }

    public static void showLocationDiagnosticArt(String resourcePath, Interval interval) {
        showLocationDiagnosticArt(resourcePath, interval, position -> interval.contains(position) ? '~' : ' ');
    }

    /**
     * Prints the source lines that the interval spans, each followed by a line holding
     * the character that {@code charMetric} gives for each of its positions.
     */
    public static void showLocationDiagnosticArt(String resourcePath, Interval interval, IntFunction<Character> charMetric) {
        File file = new File(resourcePath);
        if (interval.min < 0 || !file.isFile()) {
            return;
        }
        String text = church.compiler.io.Files.fromFile(file);
        // Printing starts at the beginning of min's line: lastIndexOf finds the newline before
        // min, and when there is none it returns -1, so start becomes 0.
        int start = text.lastIndexOf('\n', Math.min(interval.min, text.length()) - 1) + 1;
        // The last covered position is max - 1, and taking the larger of that and min means an
        // empty interval still shows min's line.
        int last = Math.max(interval.min, interval.max - 1);
        while (start < text.length() && start <= last) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            StringBuilder art = new StringBuilder();
            for (int i = start; i < end; i++) {
                // Tabs are copied as they are so the marker line stays aligned with the source
                // line wherever tabs expand.
                art.append(text.charAt(i) == '\t' ? '\t' : charMetric.apply(i));
            }
            System.err.println(text.substring(start, end));
            System.err.println(art.toString().replaceAll("\\s+$", ""));
            start = end + 1;
        }
    }
}
