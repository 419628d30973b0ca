/*
 * Infers a MutableType for every expression node by walking the tree as a visitor over one
 * Environment that maps symbols to types. Each node goes through analyse, which tries the type
 * checker's rules in order and otherwise falls back to the matching of method, then prunes the
 * result and hands it to typeChecker.submit. Lambdas type their bodies with a fresh Analyser over
 * an extended environment. Applications and Many nodes add constraints through the checker's
 * shared HindleyMilner unifier, so variable bindings made anywhere are visible across the whole
 * traversal.
 */
package church.compiler.tcheck;

import church.compiler.expr.Application;
import church.compiler.expr.Constant;
import church.compiler.expr.Expression;
import church.compiler.expr.Expressions;
import church.compiler.expr.Lambda;
import church.compiler.expr.Many;
import church.compiler.expr.Symbol;
import church.compiler.type.Type;
import church.compiler.type.TypeSymbol;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;
import church.compiler.util.TypeUtilities;

import java.util.Arrays;
import java.util.function.IntFunction;

public class Analyser extends Expressions.AbstractVisitor<MutableType> {
	private final static Logger LOG = LogManager.getLogger(Analyser.class);

	private final static IntFunction<MutableType[]> GENERATOR = MutableType[]::new;

	private final TypeChecker typeChecker;
	private final Environment env;

	public Analyser(TypeChecker typeChecker, Environment env) {
		this.typeChecker = typeChecker;
		this.env = env;
	}

	@Override
	public MutableType of(Constant constant) {
		Class<?> unboxedClass = TypeUtilities.unwrapIfWrapper(constant.value.getClass()); 
		String name = unboxedClass.getName();
		MutableType r = MutableTypes.constant(name);
		return typeChecker.submit(constant, r);
	}

	@Override
	public MutableType of(Symbol symbol) {
		// A symbol missing from the environment gets a fresh, unconstrained type variable rather
		// than an error, so later unification decides its type.
		MutableType r = env.get(symbol);
		if (r == null)
			r = typeChecker.variableFactory.get();
		return typeChecker.submit(symbol, r);
	}

	private MutableType toMutableType(Type e) {
		return MutableTypes.toMutableType(typeChecker.variableFactory, e);
	}

	// only plain symbols count, not instances of Symbol subclasses
	private static Symbol[] freeVariables(Expression e) {
		return Expressions.variables(e).stream().filter(s -> s.getClass() == Symbol.class).toArray(Symbol[]::new);
	}

	/**
	 * Recursively wraps the environment once per symbol, binding each to its own fresh variable; a
	 * duplicate symbol shadows the earlier one because the newest binding is checked first.
	 */
	private Environment bind(Environment envv, int i, Symbol... freeVariable) {
		return i == freeVariable.length
			? envv
			: bind(HindleyMilner.create(envv, freeVariable[i], typeChecker.variableFactory.get()), i + 1, freeVariable);
	}

	@Override
	public MutableType of(Lambda e) {
		// A non-symbol parameter is treated as a pattern: its plain free symbols are bound to
		// fresh variables, and both the pattern and the body are typed in that extended
		// environment.
		if (! (e.var instanceof Symbol)) {
			Symbol[] freeVariable = freeVariables(e.var);
			Environment envv = bind(env, 0, freeVariable);
			MutableType t = MutableTypes.function(analyse(envv, e.var), analyse(envv, e.exp));
			return typeChecker.submit(e, t);
		}
		Symbol s = (Symbol) e.var;
		// An undeclared parameter defaults to the type symbol DUMMY, which toMutableType turns
		// into a fresh variable, so x -> x comes out as, e.g., (-> a3 a3).
		MutableType a = toMutableType(s.getTypeOrDefault(() -> TypeSymbol.get("DUMMY")));
		typeChecker.submit(s, a);
		MutableType r = MutableTypes.function(a, analyse(HindleyMilner.create(env, s, a), e.exp));
		return typeChecker.submit(e, r);
	}

	@Override
	public MutableType of(Many e) {
		// Every element is unified with one shared variable, so all elements must agree on a type;
		// with no elements the variable stays unconstrained.
		MutableType a = typeChecker.variableFactory.get();
		MutableType[] tt = Arrays.stream(e.elements).map(this::analyse).toArray(GENERATOR);
		for (int i = 0; i < tt.length; ++i) {
			Expression expr = e.elements[i];
			MutableType t = tt[i];
			HindleyMilner.Unifier unifier = typeChecker.hindleyMilner.unifier(typeChecker.emsFactory.supportFor(e, expr));
			unifier.unify(a, t);
		}
		MutableType r = MutableTypes.application("<VarArgsTypeName>", a);
		return typeChecker.submit(e, r);
	}

	public MutableType analyseApplication(Environment envv, Application e) {
		MutableType f = analyse(envv, e.fun);
		MutableType a = analyse(envv, e.arg);
		// The function's type is the required side: for f : (-> int bool) and a : int, unifying
		// with (-> int r) binds the fresh r to bool, which is then returned.
		MutableType r = e.isTyped() ? toMutableType(e.type) : typeChecker.variableFactory.get();
		HindleyMilner.Unifier unifier = typeChecker.hindleyMilner.unifier(typeChecker.emsFactory.supportFor(e.fun, e.arg));
		unifier.unify(f, MutableTypes.function(a, r));
		return typeChecker.submit(e, r);
	}

	@Override
	public MutableType of(Application e) {
		return analyseApplication(env, e);
	}

	private MutableType analyse(Expression e) {
		for (Rule<MutableType> h: typeChecker.rules) {
			MutableType r = h.tryRule(env, e, this);
			if (r != null)
				return r;
		}
		// Reached only when no rule produced a type.
		MutableType mType = e.accept(this);
		return typeChecker.submit(e, MutableTypes.prune(mType));
	}

	public Analyser withEnvironment(Environment envv) {
		return new Analyser(typeChecker, envv);
	}

	private MutableType analyse(Environment envv, Expression e) {
		return withEnvironment(envv).analyse(e);
	}

	/**
	 * Returns nothing; results reach the caller only through the calls to typeChecker.submit.
	 */
	public void getTypedExpression(Expression e) {
		analyse(e);
	}
}
