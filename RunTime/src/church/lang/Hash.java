package church.lang;

/**
 * Imported into every compiled Church file (CompilationContext); it declares nothing yet.
 */
public class Hash {

    /**
     * Not instantiable; the class exists to be imported.
     */
    private Hash() {
    }
}
