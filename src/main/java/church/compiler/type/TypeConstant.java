/*
 * A type that is a constant value, compared and hashed by that value; a Visitor receives the whole
 * node while a Visitor2 receives only the value.
 */
package church.compiler.type;

import java.util.Objects;

public class TypeConstant extends Type
{
  public final Object value;

  public TypeConstant(final Object value)
  {
    this.value = value;
  }

  @Override
  public <T> T accept(final Visitor<T> visitor)
  {
    return visitor.of(this);
  }

  @Override
  public <T> T accept(final Visitor2<T> visitor)
  {
    return visitor.constant(this.value);
  }

  @Override
  public String toString()
  {
    // Prints the value alone, so a null value prints as null.
    return String.valueOf(value);
  }

  @Override
  public boolean equals(final Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return Objects.equals(value, ((TypeConstant) o).value);
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(value);
  }
}
