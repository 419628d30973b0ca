package church.lang;

/**
 * A sink of bytes. Writing gives the stream to write the next byte to, so that writes chain: {@code out << "a" << 1}.
 */
public interface ByteStream {

    ByteStream write(int b);

    /**
     * Standard output.
     */
    ByteStream out = new ByteStream() {
        @Override
        public ByteStream write(int b) {
            System.out.write(b);
            // Flushes after every byte, so output shows at once even when no newline follows.
            System.out.flush();
            return this;
        }
    };
}
