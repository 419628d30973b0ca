/*
 * Produces generated text from a resource, name, file extension and class loader.
 */
package church.compiler.util;

import church.compiler.io.Resource;

public interface Generator {
    CharSequence generate(Resource resource, String name, String fileExtension, ClassLoader classLoader);
}
