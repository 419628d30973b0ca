package church.primitives;

import church.lang.ByteStream;

import java.nio.charset.StandardCharsets;

/**
 * The operators on any object: {@code stream << value} writes the value's text (strings, collections, records).
 */
public class Objects {

    private Objects() {
    }

    public static ByteStream $encode(ByteStream stream, Object value) {
        // null writes the text "null"; characters outside ASCII take several bytes each.
        for (byte b : String.valueOf(value).getBytes(StandardCharsets.UTF_8)) {
            stream = stream.write(b);
        }
        return stream;
    }
}
