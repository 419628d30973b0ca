package church.compiler.io;

import java.io.InputStream;

/**
 * Readable content with an external name and modification time.
 */
public interface Resource {

    String getExternalForm();

    long getLastModified();

    boolean exists();

    InputStream getInputStream();
}
