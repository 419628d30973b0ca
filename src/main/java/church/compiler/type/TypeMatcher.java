/*
 * Matches a pattern type against a target type, treating symbols in the pattern as holes that an
 * AtomicMatcher decides how to fill. The static match methods walk both trees together and return,
 * in visiting order, the target parts bound to accepted symbols. With DEFAULT_MATCHER, only the
 * wildcard symbols declared here are accepted, each by the class of the target. The instance
 * methods use a looser walk in which constant class names also match through subclassing, looked
 * up in the CompilationContext. They record bindings per symbol, so a repeated symbol must bind
 * equal types, and match3 then substitutes those bindings into a result type.
 */
package church.compiler.type;

import church.compiler.gen.CompilationContext;
import church.compiler.gen.PrimitiveOperatorTypes;
import church.compiler.util.TypeUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TypeMatcher
{
  public interface AtomicMatcher {
    boolean matches(TypeSymbol pattern, Type type);
  }

  /**
   * Wildcard symbols. The static block maps each one to the node class a target must be an
   * instance of, and ANY_EXPRESSION accepts any type.
   */
  private static final TypeSymbol ANY_EXPRESSION = TypeSymbol.get("<ANY_EXPRESSION>");
  private static final TypeSymbol ANY_SYMBOL = TypeSymbol.get("<ANY_SYMBOL>");
  private static final TypeSymbol ANY_CONSTANT = TypeSymbol.get("<ANY_CONSTANT>");
  private static final TypeSymbol ANY_APPLICATION = TypeSymbol.get("<ANY_APPLICATION>");
  private static final TypeSymbol ANY_LAMBDA = TypeSymbol.get("<ANY_LAMBDA>");
  private static final Map<TypeSymbol,Class<?>> MATCHING_SYMBOL_TO_TYPE = new HashMap<>();

  private static final AtomicMatcher ACCEPT_ALL_MATCHER = (pattern, type) -> true;

  /**
   * A symbol outside the map never matches here, so an ordinary symbol falls back to the identity
   * test in match.
   */
  private static final AtomicMatcher DEFAULT_MATCHER = (pattern, type) -> {
    final Class<?> c = MATCHING_SYMBOL_TO_TYPE.get(pattern);
    return (c != null) && c.isInstance(type);
  };

  static {
    MATCHING_SYMBOL_TO_TYPE.put(ANY_EXPRESSION, Type.class);
    MATCHING_SYMBOL_TO_TYPE.put(ANY_SYMBOL, TypeSymbol.class);
    MATCHING_SYMBOL_TO_TYPE.put(ANY_CONSTANT, TypeConstant.class);
    MATCHING_SYMBOL_TO_TYPE.put(ANY_APPLICATION, TypeApplication.class);
    MATCHING_SYMBOL_TO_TYPE.put(ANY_LAMBDA, FunctionType.class);
  }

  public static final Type COMPARATOR =
    Types.function(ANY_EXPRESSION, ANY_EXPRESSION, PrimitiveOperatorTypes.BOOLEAN);

  public static final Type CLASS_LITERAL =
    Types.application(TypeUtilities.javaTypeNameToChurchType("church.lang.JavaClasses$$Java_class"), ANY_EXPRESSION);

  public static final Type GENERIC_ARRAY_TYPE =
    Types.application(CompilationContext.RAW_ARRAY_TYPE, ANY_EXPRESSION);

  /**
   * Under DEFAULT_MATCHER, T has no entry in the symbol map and so binds nothing. The binding
   * matchers of match2b and match2c instead require every use of T to bind equal types.
   */
  private static Type T = Types.symbol("T");

  public static final Type COMPARATOR2 =
    Types.function(T, T, PrimitiveOperatorTypes.BOOLEAN);

  public TypeMatcher(CompilationContext context)
  {
    this.context = context;
  }

  /**
   * Resolves class names for the assignability test.
   */
  private final CompilationContext context;

  // Structural match; collects the target parts bound to symbols accepted by the matcher.
  public static List<Type> match(
    final AtomicMatcher matcher, final Type pattern, final Type targetPart)
  {
    // Filled by side effect as the walk proceeds; on failure any partial contents are dropped. An
    // empty result comes both from a failed match and from a successful one that binds nothing.
    final List<Type> bindings = new ArrayList<>();

    return new Object() {
      public boolean match(final Type patternPart, final Type targetPart)
      {
        return patternPart.accept(new Types.AbstractVisitor<Boolean>() {
          @Override
          public Boolean of(final TypeConstant constant)
          {
            if (targetPart instanceof TypeConstant) {
              final TypeConstant targetConstant = (TypeConstant) targetPart;
              // Constants match on equal values, including when both values are null.
              return Objects.equals(constant.value, targetConstant.value);
            }
            return false;
          }
  
          @Override
          public Boolean of(TypeSymbol symbol)
          {
            if (matcher.matches(symbol, targetPart)) {
              bindings.add(targetPart);
              return true;
            }
            // A rejected symbol matches only the identical object, not merely a symbol with an
            // equal name.
            return symbol == targetPart;
          }
  
          @Override
          public Boolean of(TypeApplication application)
          {
            if (targetPart instanceof TypeApplication) {
              final TypeApplication targetApplication = (TypeApplication) targetPart;
              // Short-circuits, so arg bindings are added only when fun matches. This keeps the
              // list in order: fun before arg, left to right.
              return match(application.fun, targetApplication.fun)
                  && match(application.arg, targetApplication.arg);
            }
            return false;
          }
        });
      }
    }.match(pattern, targetPart)? bindings : Collections.emptyList();
  }

  public static List<Type> match(final Type pattern, final Type targetPart)
  {
    return match(DEFAULT_MATCHER, pattern, targetPart);
  }

  /**
   * Every pattern symbol binds, so the result lists the target part found at each symbol, in
   * visiting order.
   */
  public static List<Type> match2(final Type pattern, final Type targetPart)
  {
    return match(ACCEPT_ALL_MATCHER, pattern, targetPart);
  }

  private boolean isAssignableFrom(final String a, final String b)
  {
    final Class<?> x = this.context.getClassNoError(a);
    final Class<?> y = this.context.getClassNoError(b);
    // False if either name fails to resolve; otherwise true when class a is b itself or a
    // superclass or interface of it.
    return (x != null) && (y != null) && x.isAssignableFrom(y);
  }

  // Like match, but constants also match when the target class is assignable to the pattern class.
  private boolean match2(
    final AtomicMatcher matcher, final Type pattern, final Type targetPart)
  {
    return new Object() {
      public boolean match(final Type patternPart, final Type targetPart)
      {
        return patternPart.accept(new Types.AbstractVisitor<Boolean>() {
          @Override
          public Boolean of(final TypeConstant patternConstant)
          {
            // Pattern constants are class names. The target matches on an equal value, or when its
            // class is assignable to the pattern's class, and both values are cast to String for
            // that test.
            return targetPart.accept(new Types.DefaultVisitor<Boolean>(false) {
              @Override
              public Boolean of(final TypeConstant constant)
              {
                if (Objects.equals(patternConstant.value, constant.value)) return true;
                return isAssignableFrom((String) patternConstant.value, (String) constant.value);
              }

              @Override
              public Boolean of(final TypeApplication application)
              {
                // a parameterised class is matched by its class
                return Types.getFun(application).accept(this);
              }
            });
          }
  
          @Override
          public Boolean of(final TypeSymbol symbol)
          {
            // There is no identity fallback or bindings list here. Any binding is the matcher's
            // own side effect, so the answer rests wholly on the matcher.
            return matcher.matches(symbol, targetPart);
          }

          @Override
          public Boolean of(final FunctionType patternFunction)
          {
            return targetPart.accept(new Types.DefaultVisitor<Boolean>(false) {
              @Override
              public Boolean of(final FunctionType targetFunction)
              {
                // A function pattern matches only a FunctionType target, part by part, and never
                // through its alias.
                return match(patternFunction.var, targetFunction.var) &&
                  match(patternFunction.exp, targetFunction.exp);
              }
            });
          }


          @Override
          public Boolean of(final TypeApplication patternApplication)
          {
            return targetPart.accept(new Types.DefaultVisitor<Boolean>(false) {
              @Override
              public Boolean of(final TypeApplication targetApplication)
              {
                return match(patternApplication.fun, targetApplication.fun)
                  && match(patternApplication.arg, targetApplication.arg);
              }
            });
          }
        });
      }
    }.match(pattern, targetPart);
  }

  private Map<Type,Type> match2b(final Type pattern, final Type targetPart)
  {
    final Map<Type,Type> bindings = new HashMap<>();

    return (!match2(
      (symbol, type) -> {
        // For pattern T -> T against A -> A, T binds A at var, and the exp check then compares A
        // with A. Against A -> B, the second check fails and null is returned.
        final Type previous = bindings.get(symbol);
        if (previous == null) {
          bindings.put(symbol, type);
          return true;
        }
        return Types.equals(previous, type);
      }, pattern, targetPart))? null : bindings;
  }

  public Map<String,Type> match2c(final Type pattern, final Type targetPart)
  {
    final Map<String,Type> bindings = new HashMap<>();

    return (!match2(
      (symbol, type) -> {
        // Keyed by name, so distinct symbol objects that share a name must bind the same type.
        final String name = symbol.name;
        final Type previous = bindings.get(name);
        if (previous == null) {
          bindings.put(name, type);
          return true;
        }
        return Types.equals(previous, type);
      }, pattern, targetPart))? null : bindings;
  }

  public boolean matches2(final Type pattern, final Type targetPart)
  {
    return match2b(pattern, targetPart) != null;
  }

  public Type match3(final Type pattern, final Type targetPart, final Type type)
  {
    final Map<Type,Type> bindings = match2b(pattern, targetPart);
    // Null when the match fails; otherwise type, rewritten with the symbol bindings by
    // Types.substitute2.
    return (bindings == null)? null : Types.substitute2(type, bindings);
  }
}
