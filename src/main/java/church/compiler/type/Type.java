/*
 * Base of the type terms, with two visitor styles. Visitor dispatches on the concrete node class,
 * while Visitor2 receives each node's parts as constant, symbol, lambda or application arguments.
 */
package church.compiler.type;

public abstract class Type
{
  public abstract <T> T accept(Type.Visitor<T> visitor);
  public abstract <T> T accept(Type.Visitor2<T> visitor);

  public abstract static class Visitor<T> {
    public T of(final Type type) { return type.accept(this); }

    public abstract T of(final TypeConstant constant);
    public abstract T of(final TypeSymbol symbol);
    /**
     * Unless a subclass overrides this, a function type is visited as its alias application.
     */
    public T of(final FunctionType function) { return of(function.alias); }
    public abstract T of(final TypeApplication application);
  }

  public abstract static class Visitor2<T>
  {
    public abstract T constant(Object value);
    public abstract T symbol(String value);
    public abstract T lambda(Type var, Type exp);
    public abstract T application(Type fun, Type arg);
  }
}
