/*
 * Builds, converts, inspects and prints MutableType values. toMutableType turns declared types
 * into mutable ones, and toType or getTypeConverter turn inference results back into Type values.
 * prune resolves variable bindings into a fresh structure that unification compares, and contains
 * serves its occurs check. Function types are applications headed by the single FUNCTION_TYPE
 * instance, and the converter recognises them by that identity.
 */
package church.compiler.tcheck;

import church.compiler.type.FunctionType;
import church.compiler.type.Type;
import church.compiler.type.TypeApplication;
import church.compiler.type.TypeConstant;
import church.compiler.type.TypeSymbol;
import church.compiler.type.Types;
import church.compiler.util.TypeUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class MutableTypes {
	public final static String FUNCTION_TYPE_NAME = "->";
	/**
	 * Shared head instance; getTypeConverter checks for it by identity, so a separately built
	 * constant named -> would not convert to a FunctionType.
	 */
	public final static MutableType FUNCTION_TYPE = constant(FUNCTION_TYPE_NAME);

	public static MutableType constant(String id) {
		return new MutableType.Constant(id);
	}

	private static MutableType[] cons(MutableType t, MutableType[] t_array) {
		MutableType[] r = new MutableType[t_array.length + 1];
		r[0] = t;
		System.arraycopy(t_array, 0, r, 1, t_array.length);
		return r;
	}

	public static MutableType application(MutableType t, MutableType... t_array) {
		// With no arguments the head itself is returned, so every Application keeps two or more
		// elements.
		if (t_array.length == 0)
			return t;
		return new MutableType.Application(cons(t, t_array));
	}

	public static MutableType application(String id, MutableType... t_array) {
		return application(constant(id), t_array);
	}

	public static MutableType function(MutableType from, MutableType to) {
		return application(FUNCTION_TYPE, from, to);
	}

	public static boolean isFunctionType(MutableType t) {
		return getIdOrDefault(t, null) == FUNCTION_TYPE_NAME;
	}

	/**
	 * Constants are shared rather than copied and applications are rebuilt element by element;
	 * subclasses decide what a variable becomes.
	 */
	public static abstract class Copy extends MutableType.Visitor<MutableType> {
		@Override
		public MutableType visit(MutableType.Constant t) {
			return t;
		}

		@Override
		public MutableType visit(MutableType.Application t) {
			return new MutableType.Application(Arrays.stream(t.elements)
				.map(e -> e.accept(this))
				.toArray(MutableType[]::new));
		}		
	}

	/**
	 * Follows the heads of nested applications down to a constant, so ((List a0) b) yields List; a
	 * variable, bound or not, yields the default.
	 */
	public static String getIdOrDefault(MutableType t, String _default) {
		return t.<String>accept(new MutableType.Visitor<String>() {
			@Override public String visit(MutableType.Variable v) {
				return _default;
			}

			@Override public String visit(MutableType.Constant t) {
				return t.id;
			}

			@Override public String visit(MutableType.Application t) {
				return t.elements[0].accept(this);
			}
		});
	}

	/**
	 * Compares variables by identity and does not follow bindings; unify calls it on an already
	 * pruned type.
	 */
	public static boolean contains(MutableType t, MutableType.Variable target) {
		return t.<Boolean>accept(new MutableType.Visitor<Boolean>() {
			@Override
			public Boolean visit(MutableType.Variable v) {
				return v == target;
			}

			@Override
			public Boolean visit(MutableType.Constant t) {
				return false;
			}

			@Override
			public Boolean visit(MutableType.Application t) {
				for (MutableType a: t.elements)
					if (a.<Boolean>accept(this).booleanValue())
						return true;
				return false;
			}
		}).booleanValue();
	}

	public static StringBuffer append(StringBuffer buf, MutableType t) {
		return t.<StringBuffer>accept(new MutableType.Visitor<StringBuffer>() {
			@Override public StringBuffer visit(MutableType.Variable v) {
				if (v.instance == null) {
					buf.append(v.name);
					return buf;
				}
				return v.instance.accept(this);
			}

			@Override
			public StringBuffer visit(MutableType.Constant t) {
				buf.append(t.id);
				return buf;
			}

			@Override
			public StringBuffer visit(MutableType.Application t) {
				boolean first = true;
				// Applications print space-separated inside parentheses, e.g. (-> int a0).
				buf.append('(');
				for (MutableType e: t.elements) {
					if (first) first = false; else buf.append(' ');
					e.accept(this);
				}
				buf.append(')');
				return buf;
			}
		});
	}

	public static MutableType prune(MutableType t) {
		return t.<MutableType>accept(new Copy() {
			@Override
			public MutableType visit(MutableType.Variable v) {
				// A bound variable is replaced by its pruned instance, chains included; an unbound
				// variable stays the same object, so a later binding still reaches it.
				return v.instance == null ? v : v.instance.accept(this);
			}
		});
	}

	/**
	 * Converts a type to a mutable type; each type symbol name is mapped to one fresh
	 * variable, starting from a copy of the given mapping.
	 */
	public static MutableType toMutableType(Map<String, MutableType> mutableSymbolNameToType,
			Supplier<MutableType.Variable> factory, Type type) {
		// Within one conversion a repeated name reuses its variable, so a -> a becomes (-> a0 a0)
		// rather than two unrelated variables.
		Map<String, MutableType> symbolNameToType = new HashMap<>(mutableSymbolNameToType);
		return new Types.AbstractVisitor<MutableType>() {
			@Override public MutableType of(TypeConstant t) {
				return MutableTypes.constant((String) t.value);
			}

			@Override public MutableType of(TypeSymbol t) {
				String name = t.name;
				MutableType r = symbolNameToType.get(name);
				if (r == null)
					symbolNameToType.put(name, r = factory.get());
				return r;
			}

			@Override public MutableType of(FunctionType e) {
				return MutableTypes.application(FUNCTION_TYPE, of(e.var), of(e.exp));
			}

			@Override public MutableType of(TypeApplication e) {
				MutableType[] a = Arrays.stream(Types.applicationToArray(e))
						.map(this::of).toArray(MutableType[]::new);
				return new MutableType.Application(a);
			}
		}.of(type);
	}

	public static MutableType toMutableType(Supplier<MutableType.Variable> factory, Type type) {
		return toMutableType(Collections.emptyMap(), factory, type);
	}

	public static Supplier<MutableType.Variable> createTypeVariableFactory() {
		return new Supplier<MutableType.Variable>() {
			// Each factory numbers its own variables from zero, giving a0, a1 and so on.
			private int count;

			@Override
			public MutableType.Variable get() {
				return new MutableType.Variable("a" + count++);
			}
		};
	}

	public static Type toType(MutableType t) {
		return t.accept(new MutableType.Visitor<Type>() {
			@Override
			public Type visit(MutableType.Constant t) {
				return Types.constant(t.id);
			}

			@Override
			public Type visit(MutableType.Variable t) {
				// Bindings are not followed here, so a bound variable also becomes ?.
				return new TypeSymbol("?");
			}

			@Override
			public Type visit(MutableType.Application t) {
				return Types.application0(Arrays.stream(t.elements)
					.map(e -> e.accept(this))
					.toArray(Type[]::new));
			}
		});
	}

	private static MutableType.Visitor<Type> getTypeConverter(Map<String, TypeSymbol> typeParameterNames) {
		return new MutableType.Visitor<Type>() {
			private TypeSymbol typeVarSymbol(String name) {
				TypeSymbol r = typeParameterNames.get(name);
				if (r == null) {
					// Unbound variables get canonical names in order of first appearance, with the
					// map's size as the index; within one converter the same variable name always
					// maps to the same symbol.
					String ct_name = TypeUtilities.getCanonicalTypeVariableName(typeParameterNames.size());
					typeParameterNames.put(name, r = TypeSymbol.get(ct_name));
				}
				return r;
			}

			@Override
			public Type visit(MutableType.Variable v) {
				return v.instance == null ? typeVarSymbol(v.name) : v.instance.accept(this);
			}

			@Override
			public Type visit(MutableType.Constant t) {
				return TypeUtilities.javaTypeNameToChurchType(t.id);
			}

			@Override
			public Type visit(MutableType.Application t) {
				if (t.elements[0] == FUNCTION_TYPE) {
					assert t.elements.length == 3;
					return FunctionType.function(t.elements[1].accept(this), t.elements[2].accept(this));
				}
				return Types.application0(Arrays.stream(t.elements)
					.map(e -> e.accept(this))
					.toArray(Type[]::new));
			}
		};
	}

	public static MutableType.Visitor<Type> getTypeConverter() {
		return getTypeConverter(new HashMap<>());
	}
}
