package church.compiler.io;

/**
 * Convenience methods for writing values to a character stream.
 */
public class PrintStream {

    /**
     * Each write returns the stream to continue with; callers must keep the returned stream, not
     * the one passed in.
     */
    public static Stream<Character> write(Stream<Character> stream, String string) {
        for (int i = 0, length = string.length(); i < length; i++) {
            stream = stream.write(string.charAt(i));
        }
        return stream;
    }

    public static Stream<Character> write(Stream<Character> stream, Writable writable) {
        return writable.write(stream);
    }

    public static Stream<Character> write(Stream<Character> stream, byte b) {
        return stream.write((char) b);
    }

    /**
     * Writes the decimal or text form of the value.
     */
    public static Stream<Character> write(Stream<Character> stream, boolean b) {
        return write(stream, Boolean.toString(b));
    }

    public static Stream<Character> write(Stream<Character> stream, short i) {
        return write(stream, Short.toString(i));
    }

    public static Stream<Character> write(Stream<Character> stream, int i) {
        return write(stream, Integer.toString(i));
    }

    public static Stream<Character> write(Stream<Character> stream, long l) {
        return write(stream, Long.toString(l));
    }

    public static Stream<Character> write(Stream<Character> stream, float f) {
        return write(stream, Float.toString(f));
    }

    public static Stream<Character> write(Stream<Character> stream, double f) {
        return write(stream, Double.toString(f));
    }
}
