/*
 * Checks that constants match by equal value: new String builds an instance distinct from the
 * searched literal.
 */
package church.compiler.type;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TypesTest {

    @Test
    void aConstantIsFoundByItsValue() {
        Type type = Types.application(new TypeConstant(new String("java.util.List")), TypeSymbol.get("T"));
        assertTrue(Types.containsConstantWithValue(type, "java.util.List"));
    }
}
