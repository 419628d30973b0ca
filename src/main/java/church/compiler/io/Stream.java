package church.compiler.io;

public interface Stream<T> {

  /**
   * Returns the stream to use for the next write.
   */
  Stream<T> write(T t);
}
