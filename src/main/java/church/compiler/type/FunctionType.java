/*
 * A function type from var to exp that also carries alias, the same type written as an application
 * built by Types.application3 from Types.FUNCTION, var and exp. Visitor callers reach it through
 * of(FunctionType), while Visitor2 callers get lambda(var, exp). Equality and hashing use only var
 * and exp.
 */
package church.compiler.type;

public class FunctionType extends Type
{
  public final Type var;
  public final Type exp;
  public final TypeApplication alias;

  private FunctionType(final Type var, final Type exp)
  {
    this.var = var;
    this.exp = exp;
    // Built once per instance so that the default Type.Visitor can treat the function as this
    // application.
    this.alias = Types.application3(Types.FUNCTION, var, exp);
  }

  public static Type function(final Type var, final Type exp)
  {
    return new FunctionType(var, exp);
  }

  @Override
  public <T> T accept(final Visitor<T> visitor)
  {
    return visitor.of(this);
  }

  @Override
  public <T> T accept(final Visitor2<T> visitor)
  {
    return visitor.lambda(this.var, this.exp);
  }

  @Override
  public String toString()
  {
    return var + " -> " + exp;
  }

  @Override
  public boolean equals(final Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final FunctionType type = (FunctionType) o;

    if (!exp.equals(type.exp)) return false;
    return var.equals(type.var);
  }

  @Override
  public int hashCode()
  {
    int result = var.hashCode();
    result = 29 * result + exp.hashCode();
    return result;
  }
}
