/*
 * Unifies mutable types in place and reports mismatches through an ErrorMessageSupport, which
 * words the message and prints the source location. unifier(ems) creates a unifier for one error
 * context. Its unify prunes both sides and double-dispatches on their kinds, binding a free
 * variable by setting its instance field, so every type sharing that variable sees the result. The
 * left argument is the required type and the right one the supplied type; this decides the wording
 * of errors and which side may be Void. Constants are compared after the canonicalizer runs, and
 * create builds environments that shadow one symbol.
 */
package church.compiler.tcheck;

import church.compiler.expr.Expression;
import church.compiler.expr.Symbol;
import church.compiler.gen.PrimitiveOperatorTypes;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;

import java.util.Objects;
import java.util.function.Function;

public class HindleyMilner {
	private final static Logger LOG = LogManager.getLogger(HindleyMilner.class);
	private final Function<MutableType, MutableType> canonicalizer;

	public interface AssignablePredicate {
		public boolean isAssignable(String cId, String sId);
	}

	/**
	 * Default assignment compatibility: an array may be supplied where varargs are required.
	 */
    private final static AssignablePredicate DEFAULT_ASSIGNABLE_PREDICATE = (required, supplied) ->
	    required.equals("<VarArgsTypeName>") && supplied.equals("<ArrayTypeName>");

    private final AssignablePredicate assignablePredicate;

    public HindleyMilner(Function<MutableType, MutableType> canonicalizer, AssignablePredicate assignablePredicate) {
    	this.canonicalizer = canonicalizer;
    	this.assignablePredicate = assignablePredicate;
    }

    public HindleyMilner(Function<MutableType, MutableType> canonicalizer) {
    	this(canonicalizer, DEFAULT_ASSIGNABLE_PREDICATE);
    }

    public HindleyMilner() {
    	this(t -> t);
    }

    /**
     * Environments are chained lookups: the given symbol answers with type and anything else falls
     * through to env, so the newest binding wins.
     */
    public static Environment create(Environment env, Symbol symbol, MutableType type) {
    	return (Symbol s) -> Symbol.isEqual(symbol, s) ? type : env.get(s);
    }

    /**
     * Equal ids always pass; only differing ids reach the predicate, with cId as the required name
     * and sId as the supplied one.
     */
    private boolean isAssignable(Object cId, Object sId) {
    	assert cId instanceof String;
    	assert sId instanceof String;
    	if (Objects.equals(cId, sId))
    		return true;

    	return assignablePredicate.isAssignable((String) cId, (String) sId);
    }

	public interface ErrorMessageSupport {
		public String resourcePath();
		public String[] annotate(MutableType expectedType, MutableType suppliedType);

		public String errorString(MutableType ms);
		public String getErrorLocationDescriptor();
		public void printLocationAsASCIIGraphic();
	}

	public interface ErrorMessageSupportFactory {
		public ErrorMessageSupport supportFor(Expression leftExpr, Expression rightExpr);

		default public ErrorMessageSupport supportFor(Expression e) {
			return supportFor(e, e);
		}
	}

	public interface Unifier {
		public boolean unify(MutableType tLeft, MutableType tRight);
	}

	public Unifier unifier(ErrorMessageSupport ems) {
		return new Unifier() {
			private boolean unifyConstants(MutableType.Constant t1, MutableType.Constant t2) {
				MutableType.Constant t1c = (MutableType.Constant) canonicalizer.apply(t1);
				MutableType.Constant t2c = (MutableType.Constant) canonicalizer.apply(t2);

				if (! isAssignable(t1c.id, t2c.id)) {
					LOG.error(ems.getErrorLocationDescriptor() + ": "
									+ "Supplied type, "
									+ ems.errorString(t2c)
									+ ", is incompatible with required type, "
									+ ems.errorString(t1c) + ".");
					ems.printLocationAsASCIIGraphic();
					return false;
				}
				 return true;
			}

			private boolean unifyApplications(MutableType.Application t1, MutableType.Application t2) {
				MutableType.Application t1c = (MutableType.Application) canonicalizer.apply(t1);
				MutableType.Application t2c = (MutableType.Application) canonicalizer.apply(t2);

				// Applications of different arity, such as (-> a b) against (List a), cannot be
				// matched element by element.
				if (t1c.elements.length != t2c.elements.length) {
					LOG.error(ems.getErrorLocationDescriptor() + ": "
									+ "Supplied type, "
									+ ems.errorString(t2c)
									+ ", is incompatible with required type, "
									+ ems.errorString(t1c) + ".");
					ems.printLocationAsASCIIGraphic();
					return false;
				}

				boolean r = true;
				for (int i = 0; i < t1c.elements.length; ++i) {
					// The non-short-circuit &= unifies every element pair even after a failure, so
					// each mismatch gets logged and the other pairs still bind their variables.
					r &= unify(t1c.elements[i], t2c.elements[i]);
				}
				return r;
			}

			@Override
			public boolean unify(MutableType mt1, MutableType mt2) {
				MutableType pt1 = MutableTypes.prune(mt1);
				MutableType pt2 = MutableTypes.prune(mt2);

				return pt1.<Boolean>accept(new MutableType.Visitor<Boolean>() {
					private boolean instantiate(MutableType.Variable v1, MutableType p2) {
						// Binding a variable to itself would create a cycle, so it is treated as
						// already unified.
						if (v1 == p2)
							return true;

						// Occurs check: unifying a0 with (-> a0 int) would need an infinite type,
						// so it fails without binding.
						if (MutableTypes.contains(p2, v1)) {
							LOG.error(ems.getErrorLocationDescriptor() + ": "
									+ "Type " + ems.errorString(pt1) + " contains " +  ems.errorString(pt2)
									+ "; infinite types are not supported. " );
							ems.printLocationAsASCIIGraphic();
							return false;
						}

						// Mutating the shared variable is how the substitution spreads; prune
						// later follows this link.
						v1.instance = p2;
						return true;
					}

					@Override
					public Boolean visit(MutableType.Variable v1) {
						// A free variable on the left is bound to the right side even when that
						// side is also a variable.
						return instantiate(v1, pt2);						
					}

					@Override
					public Boolean visit(MutableType.Constant t1) {
						return pt2.<Boolean>accept(new MutableType.Visitor<Boolean>() {
							@Override
							public Boolean visit(MutableType.Variable v2) {
								return instantiate(v2, t1);
							}

							@Override
							public Boolean visit(MutableType.Constant t2) {
								// Only a Void on the supplied, right side is accepted this way; a
								// Void on the left still goes through unifyConstants.
								if (t2.id == PrimitiveOperatorTypes.VOID.value)
									// any type is applicable to Void
									return true;
								else
									return unifyConstants(t1, t2);
							}

							@Override public Boolean visit(MutableType.Application t2) {
								LOG.error(ems.getErrorLocationDescriptor() + ": "
										+ "Types " + ems.errorString(pt1) + " and " + ems.errorString(pt2)
										+ " are incompatible. " );
								ems.printLocationAsASCIIGraphic();
								return false;
							}
						});
					}

					@Override
					public Boolean visit(MutableType.Application t1) {
						return pt2.<Boolean>accept(new MutableType.Visitor<Boolean>() {
							@Override public Boolean visit(MutableType.Variable v2) {
								return instantiate(v2, t1);
							}

							@Override public Boolean visit(MutableType.Constant t2) {
								if (t2.id == PrimitiveOperatorTypes.VOID.value)
									// any type is applicable to Void
									return true;

								LOG.error(ems.getErrorLocationDescriptor() + ": "
									+ "Types " + ems.errorString(pt1) + " and " + ems.errorString(pt2)
									+ " are incompatible. " );
								ems.printLocationAsASCIIGraphic();
								return false;
							}

							@Override public Boolean visit(MutableType.Application t2) {
								return unifyApplications(t1, t2);
							}
						});
					}
				});
			}
		};
	}
}
