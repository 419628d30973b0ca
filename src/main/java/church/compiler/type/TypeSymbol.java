/*
 * A named type symbol. The get method caches one object per name, so repeated lookups of a name
 * yield the same object. Equality and hashing go by name, so objects made through the public
 * constructor still compare equal to cached ones.
 */
package church.compiler.type;

import java.util.IdentityHashMap;
import java.util.Map;

public class TypeSymbol extends Type
{
  public final String name;

  public TypeSymbol(final String name)
  {
    this.name = name.intern();
  }

  @Override
  public <T> T accept(final Visitor<T> visitor)
  {
    return visitor.of(this);
  }

  @Override
  public <T> T accept(final Visitor2<T> visitor)
  {
    return visitor.symbol(this.name);
  }

  /**
   * Keyed by identity. This works because every key is interned first, which makes equal names the
   * same String object.
   */
  private static Map<String,TypeSymbol> INSTANCES = new IdentityHashMap<>();

  public static TypeSymbol get(final String name)
  {
    final String interned = name.intern();
    TypeSymbol symbol = INSTANCES.get(interned);
    if (symbol == null) {
      symbol = new TypeSymbol(interned);
      INSTANCES.put(interned, symbol);
    }
    return symbol;
  }

  @Override
  public String toString()
  {
    return name;
  }

  @Override
  public boolean equals(final Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final TypeSymbol symbol = (TypeSymbol) o;

    return name.equals(symbol.name);
  }

  @Override
  public int hashCode()
  {
    return name.hashCode();
  }

  public static boolean is(final Type type, final String symbolName)
  {
    // A null or non-symbol type gives false.
    return (type instanceof TypeSymbol)? ((TypeSymbol) type).name.equals(symbolName) : false;
  }
}
