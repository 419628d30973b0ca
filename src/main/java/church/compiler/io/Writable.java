package church.compiler.io;

public interface Writable {

  /**
   * Writes itself, returning the stream to continue writing to.
   */
  Stream<Character> write(Stream<Character> stream);
}
