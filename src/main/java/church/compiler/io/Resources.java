/*
 * Adapts a File to the Resource interface, naming it by its path.
 */
package church.compiler.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class Resources {

    /**
     * @return the file as a Resource, named by its path
     */
    public static Resource toResource(File file) {
        return new Resource() {
            @Override
            public String getExternalForm() {
                return file.getPath();
            }

            @Override
            public long getLastModified() {
                // File.lastModified gives 0 when the file is missing or cannot be read.
                return file.lastModified();
            }

            @Override
            public boolean exists() {
                // Uses isFile, so a directory or a missing path reports false.
                return file.isFile();
            }

            @Override
            public InputStream getInputStream() {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public String toString() {
                return getExternalForm();
            }
        };
    }
}
