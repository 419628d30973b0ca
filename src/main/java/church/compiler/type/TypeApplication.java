/*
 * A type applied to an argument, held as fun and arg and printed as (fun arg). Structural equality
 * and hashing let two separately built applications with equal parts compare and hash as the same
 * key.
 */
package church.compiler.type;

public class TypeApplication extends Type
{
  public final Type fun;
  public final Type arg;

  public TypeApplication(final Type fun, final Type arg)
  {
    this.fun = fun;
    this.arg = arg;
  }

  @Override
  public <T> T accept(Type.Visitor<T> visitor)
  {
    return visitor.of(this);
  }

  @Override
  public <T> T accept(Type.Visitor2<T> visitor)
  {
    return visitor.application(this.fun, this.arg);
  }

  @Override
  public String toString()
  {
    return "(" + fun + " " + arg + ")";
  }

  @Override
  public boolean equals(final Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final TypeApplication application = (TypeApplication) o;

    if (!arg.equals(application.arg)) return false;
    return fun.equals(application.fun);
  }

  @Override
  public int hashCode()
  {
    int result = fun.hashCode();
    // Uses the same 29-multiplier scheme as FunctionType, so an application and a function type
    // with equal parts hash alike. They never compare equal, because equals checks the class.
    result = 29 * result + arg.hashCode();
    return result;
  }
}
