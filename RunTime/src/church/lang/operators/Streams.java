package church.lang.operators;

import church.lang.ByteStream;

/**
 * {@code stream << value}: writes the value to the stream and gives the stream to write to next.
 */
public class Streams {

    private Streams() {
    }

    /** {@code <<} */
    public interface $$encode<T> {
        /**
         * Gives back the stream for the next write, so out << a << b chains.
         */
        ByteStream $encode(ByteStream stream, T value);
    }
}
