/*
 * Builds, analyses, compares and prints grammar graphs made of unions, concatenations, terminals
 * and empty grammars, and these graphs may contain cycles. Most analyses are GrammarFunction
 * visitors: of calls grammar.dispatch, which calls back the matching ofUnion, ofConcatenation,
 * ofTerminal or ofEmpty. Cycles are handled in one of two ways. Some visitors keep identity maps
 * or sets of nodes already seen. Base0 and Base2 instead keep a valid bit and a value bit in each
 * mutable grammar's data word and repeat passes until no value changes. Printing names live in one
 * shared identity map, and select caches its results in each composite's pattern and selection
 * fields.
 */
package church.compiler.grammar;

import church.compiler.io.PrintStream;
import church.compiler.io.Stream;
import church.compiler.regex.Lexer;
import church.compiler.regex.Pattern;
import church.compiler.regex.Patterns;
import church.compiler.regex.SingletonPattern;
import church.compiler.util.GeneralHashMap;
import church.compiler.util.IdentityHashSet;
import church.compiler.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Grammars {

	public static boolean DEBUG = false;
	public static boolean PRINT_RECOGNITION_STATS = false;
	public static boolean SHOW_CHARACTERISTICS = false;

	
	public static final int REFERENCE_EQUALITY = 0;
	public static final int OBJECT_EQUALITY = 1;
	public static final int GRAMMAR_EQUALITY = 2;
	
	/**
	 * equals and hashCode are chosen by separate constants, but they must agree: grammars equal
	 * under the chosen equality need the same hash under the chosen hash. With the reference
	 * settings, two identically built grammars are distinct keys.
	 */
	public static final int EQUALITY_METHOD = REFERENCE_EQUALITY; // Sets Equality Method
	
	/**
	 * Dispatches on the compile-time EQUALITY_METHOD, so only one branch is ever live in a given
	 * build.
	 */
	public static boolean equals(Grammar g1, Grammar g2) {
		switch (EQUALITY_METHOD) {
		case REFERENCE_EQUALITY :
			return g1 == g2;
		case OBJECT_EQUALITY :
			return equals2(g1, g2);
		case GRAMMAR_EQUALITY :
			return equals3(g1, g2);
		default :
			throw new RuntimeException("oof"); // throw error in case an option is not handled
		}
	}

	public static final int REFERENCE_HASH = 0;
	public static final int OBJECT_HASH = 1;
	public static final int GRAMMAR_HASH = 2;

	public static final int HASH_METHOD = REFERENCE_HASH; // Sets hash method
	
	/**
	 * Dispatches on HASH_METHOD; REFERENCE_HASH uses System.identityHashCode, matching reference
	 * equality.
	 */
	public static int hashCode(Grammar g) {
		switch (HASH_METHOD) {
		case REFERENCE_HASH :
			return System.identityHashCode(g);
		case OBJECT_HASH :
			return hashCode2(g);
		case GRAMMAR_HASH :
			return hashCode3(g);
		default :
			throw new RuntimeException("oof"); // throw error in case an option is not handled
		}
	}

	// Compares and hashes grammars by their structure.
	public static final GeneralHashMap.Policy<Grammar> STRUCTURAL_EQUIVALENCE = new GeneralHashMap.Policy<Grammar>() {
		@Override
		public boolean equals(Grammar g1, Grammar g2) {
			return Grammars.equals2(g1, g2);
		}

		@Override
		public int hashCode(Grammar g) {
			return Grammars.hashCode2(g);
		}
	};

	/**
	 * Walks both graphs in lock step. Terminals match only when they hold the very same object,
	 * empties match when their flags agree, and composites of exactly the same class match when
	 * both children match. Any class other than Terminal or Empty is cast to Composite. A pair
	 * already in visited is taken as equal, so reaching a cycle again ends that branch with true
	 * instead of recursing forever. The result is false only when a finite difference is found.
	 */
	public static boolean equals2_rec(Grammar g1, Grammar g2, Set<Pair<Grammar, Grammar>> visited) {
		if (g1 == g2) return true;
		if (g1.getClass() != g2.getClass()) return false;
		if (g1.getClass() == Terminal.class) {
			Terminal t1 = (Terminal)g1;
			Terminal t2 = (Terminal)g2;
			return t1.object == t2.object;
		}
		if (g1.getClass() == Empty.class) {
			Empty e1 = (Empty)g1;
			Empty e2 = (Empty)g2;
			return e1.containsEmptySequence == e2.containsEmptySequence;
		}
		Pair<Grammar, Grammar> pair = new Pair<Grammar, Grammar>(g1, g2);
		// The pair is recorded before recursing into the children, so a cycle that leads back to
		// the same two nodes stops here.
		if (visited.contains(pair)) return true;
		visited.add(pair);
		Composite c1 = (Composite)g1;
		Composite c2 = (Composite)g2;
		return equals2_rec(c1.g1, c2.g1, visited) && equals2_rec(c1.g2, c2.g2, visited);
	}

	/**
	 * Each call starts from a fresh visited set, so separate comparisons share no state.
	 */
	public static boolean equals2(Grammar g1, Grammar g2) {
		return equals2_rec(g1, g2, new HashSet<Pair<Grammar, Grammar>>());
	}

	/**
	 * Same walk as equals2_rec, but visited maps each left node to the right node it was last
	 * paired with. A pair counts as already seen only if g1 was last paired with this exact g2.
	 * put overwrites any earlier pairing, so a left node met against several right nodes can be
	 * explored again.
	 */
	public static boolean equals3_rec(Grammar g1, Grammar g2, Map<Grammar, Grammar> visited) {
		if (g1 == g2) return true;
		if (g1.getClass() != g2.getClass()) return false;
		if (g1.getClass() == Terminal.class) {
			Terminal t1 = (Terminal)g1;
			Terminal t2 = (Terminal)g2;
			return t1.object == t2.object;
		}
		if (g1.getClass() == Empty.class) {
			Empty e1 = (Empty)g1;
			Empty e2 = (Empty)g2;
			return e1.containsEmptySequence == e2.containsEmptySequence;
		}
		Grammar in = visited.get(g1);
		if (in == g2) return true;
		visited.put(g1, g2);
		Composite c1 = (Composite)g1;
		Composite c2 = (Composite)g2;
		return equals3_rec(c1.g1, c2.g1, visited) && equals3_rec(c1.g2, c2.g2, visited);
	}

	/**
	 * Structural hash that agrees with equals2 on leaves: a terminal hashes by the identity hash
	 * of its object, and an empty hashes to 1 or 0 by its flag.
	 */
	private final static GrammarFunction<Integer> HASH_CODE = new GrammarFunction<Integer>() {

		public final Integer of(Grammar grammar) {
			return grammar.dispatch(this);
		}

		// Composites are hashed to a fixed depth, so that equal cyclic grammars hash alike from any entry point;
		// only a whole grammar's hash is cached.
		private int depth = 0;

		private Integer ofComposite(Composite grammar) {
			int hash = grammar.hashCode;
			// A cached hash is reused only at the top level. Inner nodes are cut off at a depth
			// measured from the outer root, so a cached top-level value would not match what a
			// nested computation produces.
			if (hash != MutableGrammar.UNSET && depth == 0)
				return hash;
			if (depth == 4)
				return grammar.getClass().hashCode();
			depth++;
			// Example: a Union whose children are an Empty with the flag set and one without,
			// hashed at depth 0, gives 29 * (29 * U + 1) + 0, where U is Union.class.hashCode().
			// Composites four levels down contribute only their class hash, which bounds recursion
			// on cycles.
			hash = 29 * (29 * grammar.getClass().hashCode() + of(grammar.g1)) + of(grammar.g2);
			depth--;
			if (depth == 0)
				grammar.hashCode = hash;
			return hash;
		}

		@Override
		public Integer ofUnion(Union grammar) {
			return ofComposite(grammar);
		}

		@Override
		public Integer ofConcatenation(Concatenation grammar) {
			return ofComposite(grammar);
		}

		@Override
		public Integer ofTerminal(Terminal grammar) {
			return System.identityHashCode(grammar.object);
		}

		@Override
		public Integer ofEmpty(Empty grammar) {
			return grammar.containsEmptySequence ? 1 : 0;
		}

		@Override
		public String toString() {
			return "HASH_CODE";
		}
	};

	public static int hashCode2(Grammar grammar) {
		return HASH_CODE.of(grammar);
	}

	/**
	 * Generic fixed-point evaluator. Immutable grammars are computed directly through dispatch.
	 * Each mutable grammar is resolved at most once per pass: a valid bit in its data marks it as
	 * visited, and pending records it so reset can clear that bit before the next pass. Subclasses
	 * supply value, which reads the stored result, and resolve, which recomputes it.
	 */
	public static abstract class Base0<T> implements GrammarFunction<T> {
		
		// Use base to iterate to common fixed point.
		protected Collection<MutableGrammar> pending = new ArrayList<MutableGrammar>();
		
		/**
		 * Each instance takes its mask from MutableGrammar.NEXT_AVAILABLE_BIT at construction and
		 * uses it to mark grammars visited in the current pass.
		 */
		private int VALID_MASK = MutableGrammar.NEXT_AVAILABLE_BIT();
		
		// Value is valid hence valuation has been computed.
		
		protected abstract T value(MutableGrammar grammar); // call only for mutable grammars.
		
		public final T of(Grammar grammar) {
			if (grammar instanceof ImmutableGrammar) {
				return grammar.dispatch(this);
			} else {
				MutableGrammar mgrammar = (MutableGrammar)grammar;
				boolean valid = (mgrammar.data & VALID_MASK) != 0;
				if (!valid) { // Grammar has not been visited
					// The valid bit is set before resolve runs. A cycle that leads back to this
					// grammar during resolve therefore returns the stored value from the previous
					// pass instead of recursing without end.
					mgrammar.data |= VALID_MASK; // Mark as valid
					resolve(mgrammar); // updated grammar based on iteratively from inputs.
					pending.add(mgrammar); // keep track of union/composite grammars while resolving.
				} // Else return with existing value.
				return value(mgrammar);
			}
		}
		
		protected abstract void resolve(MutableGrammar grammar);
		
		/**
		 * Clears only the valid bits and leaves the stored values alone. The next pass starts from
		 * the previous pass's results, which is what lets repeated passes climb to a fixed point.
		 */
		public void reset() {
			Iterator<MutableGrammar> iterator = pending.iterator();
			while (iterator.hasNext()) {
				MutableGrammar g = iterator.next();
				g.data &= ~VALID_MASK;
			}
			pending.clear();
		}
	}

	/**
	 * Boolean version of Base0 that keeps each grammar's value in a second data bit, XORed with
	 * the default.
	 */
	private static abstract class Base1 extends Base0<Boolean> {

		protected abstract Boolean defaultValue(Grammar grammar);
		
		/**
		 * defaultValue is called with null while the object is still being constructed, before any
		 * subclass fields are set. An override must therefore return a constant without touching
		 * its argument or its own fields.
		 */
		private boolean invert = defaultValue(null);
		
		private int VALUE_MASK = MutableGrammar.NEXT_AVAILABLE_BIT();

		@Override
		protected final Boolean value(MutableGrammar grammar) {
			boolean value = (grammar.data & VALUE_MASK) != 0;
			return invert ^ value;
		}

		// Check if grammar value has changed and set flag to indicate that fixed point has not been reached.
		protected final void resolve(MutableGrammar grammar) {
			// dispatch computes a fresh value from the children's currently stored values. A
			// difference from the stored bit is written back, and changed is raised so iterate
			// runs another pass.
			boolean g1 = grammar.dispatch(this);
			boolean g0 = this.value(grammar);
			if (g1 != g0) {
				setValue(grammar, g1);
				changed = true;
			}
		}
		
		// Set value bit
		private void setValue(MutableGrammar grammar, boolean value) {
			// Example: with a default of true, storing true clears the bit and storing false sets
			// it. A grammar whose bit was never set therefore reads as the default.
			if (invert ^ value) {
				grammar.data |= VALUE_MASK;
			}
			else {
				grammar.data &= ~VALUE_MASK;
			}
		}
		
		private boolean changed;
		
		public final void reset() {
			super.reset();
			changed = false;
		}

		/**
		 * Each pass clears the valid bits and the changed flag, then evaluates from the root.
		 * Passes repeat until one pass changes no value, and then pending is emptied.
		 */
		public final boolean iterate(Grammar grammar) {
			boolean result;
			do {
				reset(); // So that false is set for next compute.
				result = of(grammar); 
			} while (changed);
			pending.clear();
			return result;
		}
	}
	
	/**
	 * Boolean fixed-point evaluator like Base1, except that only unions and concatenations are
	 * cached. The final ofUnion and ofConcatenation wrap the subclass's ofUnion2 and
	 * ofConcatenation2 with the valid-bit check. Terminals and empties are computed afresh on
	 * every visit.
	 */
	public static abstract class Base2 implements GrammarFunction<Boolean> {
		
		protected abstract Boolean defaultValue(); // Used for initialization and invertion. Must be a constant bodied.
		
		public final Boolean of(Grammar grammar) {
			return grammar.dispatch(this);
		}

		public abstract Boolean ofUnion2(Union grammar); // To compute in subclass
		
		public final Boolean ofUnion(Union grammar) { // To cache in base class.
			boolean valid = (grammar.data & VALID_MASK) != 0;
			if (!valid) {
				// The union is marked valid before ofUnion2 runs, so a cycle back to it reads the
				// current stored value. A change raises changed, which forces iterate into another
				// pass.
				grammar.data |= VALID_MASK; // Mark as valid
				boolean g1 = ofUnion2(grammar);
				boolean g0 = value(grammar);
				if (g1 != g0) {
					setValue(grammar, g1);
					changed = true;
				}
				pending.add(grammar);
			}
			return value(grammar);
		}
		
		public abstract Boolean ofConcatenation2(Concatenation grammar); // To compute in subclass

		/**
		 * Same caching and change detection as ofUnion, applied to concatenations.
		 */
		public final Boolean ofConcatenation(Concatenation grammar) { // To cache in base class.
			boolean valid = (grammar.data & VALID_MASK) != 0;
			if (!valid) {
				grammar.data |= VALID_MASK; // Mark as valid
				boolean g1 = ofConcatenation2(grammar);
				boolean g0 = value(grammar);
				if (g1 != g0) {
					setValue(grammar, g1);
					changed = true;
				}
				pending.add(grammar);
			}
			return value(grammar);
		}
		
		private final int VALID_MASK = MutableGrammar.NEXT_AVAILABLE_BIT(); // Mask where TRUE value indicates valid.
		private final int VALUE_MASK = MutableGrammar.NEXT_AVAILABLE_BIT(); // Mask where TRUE value is true or false depending on subclass. 

		private final boolean invert = defaultValue(); // Inverts stored bits so that a cleared bit means the default value.
		
		// Get value bit
		private boolean value(MutableGrammar grammar) {
			boolean value = (grammar.data & VALUE_MASK) != 0;
			return invert ^ value;
		}
		
		// Set value bit
		private void setValue(MutableGrammar grammar, boolean value) {
			if (invert ^ value) {
				grammar.data |= VALUE_MASK;
			}
			else {
				grammar.data &= ~VALUE_MASK;
			}
		}

		// Reset iteration over grammar.
		
		private void reset(Collection<MutableGrammar> pending) {
			Iterator<MutableGrammar> iterator = pending.iterator();
			while (iterator.hasNext()) {
				MutableGrammar grammar = iterator.next();
				grammar.data &= ~VALID_MASK;
			}
			pending.clear();
			changed = false;
		}
		
		// Then completely reset
		
		protected void fullReset(Collection<MutableGrammar> pending) {
			Iterator<MutableGrammar> iterator = pending.iterator();
			while (iterator.hasNext()) {
				MutableGrammar grammar = iterator.next();
				grammar.data &= ~(VALID_MASK | VALUE_MASK);
			}
			pending.clear();
			changed = false;
		}
		
		/**
		 * Receives the grammars visited in the final pass. The base version only empties the list
		 * and leaves their valid and value bits set. Later of calls therefore return those stored
		 * values without recomputing them, unless a subclass overrides this.
		 */
		protected void fix(Collection<MutableGrammar> grammars) {
			grammars.clear();
		}
		
		private Collection<MutableGrammar> pending = new ArrayList<>();
		
		private boolean changed;
		
		// Iterate until a fixed point is reached.
		
		public long CPU_TIME;
		
		public final boolean iterate(Grammar grammar) {
			long start = 0;
			// CPU_TIME adds up elapsed wall-clock milliseconds from System.currentTimeMillis, and
			// only while PRINT_RECOGNITION_STATS is on.
			if (Grammars.PRINT_RECOGNITION_STATS) {
				start = System.currentTimeMillis();
			}
			boolean result;
			do {
				reset(pending); // Reset state of grammar for another iteration by calling each grammar of.
				result = of(grammar); // of adds non-immutable grammars into pending.
			} while (changed);
			fix(pending);
			if (Grammars.PRINT_RECOGNITION_STATS) {
				CPU_TIME += System.currentTimeMillis() - start;
			}
			return result;
		}
	}
		
	/**
	 * Decides whether a grammar can produce the empty sequence. Every value starts false and is
	 * raised only when a branch proves nullable. Example, A = Concat(A, x) | "". Pass 1: the
	 * concatenation reads A as false, the "" branch gives true, and A flips to true. Pass 2
	 * changes nothing, so iteration stops with true.
	 */
	public static final Base2 CONTAINS_EMPTY_SEQUENCE = new Base2() {

		@Override
		public Boolean ofUnion2(Union grammar) {
			// || short-circuits, so when g1 is true, g2's nodes are not visited in that pass.
			return this.of(grammar.g1) || this.of(grammar.g2);
		}
		
		@Override
		public Boolean ofConcatenation2(Concatenation grammar) {
			return this.of(grammar.g1) && this.of(grammar.g2);
		}
		
		@Override
		public Boolean ofTerminal(Terminal grammar) {
			return false;
		}

		@Override
		public Boolean ofEmpty(Empty grammar) {
			return grammar.containsEmptySequence;
		}
		
		@Override
		public Boolean defaultValue() {
			return false;
		}
		
		public String toString() {return "CONTAINS_EMPTY_SEQUENCE";} 

	};
	
	public static boolean containsEmptySequence(Grammar grammar) {
		return CONTAINS_EMPTY_SEQUENCE.iterate(grammar);
	}
	
	/**
	 * Decides whether a grammar can produce at least one non-empty sequence. Terminals always can,
	 * and empties never can.
	 */
	public static final Base2 CONTAINS_NON_EMPTY_SEQUENCE = new Base2() {

		@Override
		public Boolean ofUnion2(Union grammar) {
			return this.of(grammar.g1) || this.of(grammar.g2);
		}
		
		@Override
		public Boolean ofConcatenation2(Concatenation grammar) {
			boolean nes1 = this.of(grammar.g1);
			boolean nes2 = this.of(grammar.g2);
			// A concatenation yields a non-empty sequence if both sides do, or if one side does
			// and the other can be empty. Example: Concat(x, "") gives nes1 true, nes2 false and
			// CONTAINS_EMPTY_SEQUENCE of "" true, so the result is true. The nested iterate calls
			// run a separate evaluator with its own masks.
			return nes1 && nes2 || nes1 && CONTAINS_EMPTY_SEQUENCE.iterate(grammar.g2) || nes2 && CONTAINS_EMPTY_SEQUENCE.iterate(grammar.g1);
		}
		
		@Override
		public Boolean ofTerminal(Terminal grammar) {
			return true;
		}

		@Override
		public Boolean ofEmpty(Empty grammar) {
			return false;
		}
		
		@Override
		public Boolean defaultValue() {
			return false;
		}
		
		public String toString() {return "CONTAINS_NON_EMPTY_SEQUENCE";} 
		
	};
	
	public static boolean containsNonEmptySequence(Grammar grammar) {
		return CONTAINS_NON_EMPTY_SEQUENCE.iterate(grammar);
	}
	
	/**
	 * Default traversal that visits both children of every composite with no cycle check.
	 * Subclasses override of to decide when to stop.
	 */
	private static abstract class Walk implements GrammarFunction<Void> {
		
		protected Void ofComposite(Composite grammar) {
			this.of(grammar.g1);
			this.of(grammar.g2);
			return null;
		}

		@Override
		public Void ofUnion(Union grammar) {
			return ofComposite(grammar);
		}

		@Override
		public Void ofConcatenation(Concatenation grammar) {
			return ofComposite(grammar);
		}

		@Override
		public Void ofTerminal(Terminal grammar) {
			return null;
		}

		@Override
		public Void ofEmpty(Empty grammar) {
			return null;
		}

		@Override
		public String toString() {
			return "Walk";
		}
		
	}
	
	/**
	 * Dispatches each node at most once, by identity, so cyclic grammars terminate and visited
	 * ends up holding every node reached.
	 */
	public static abstract class Walk2 extends Walk {

		protected IdentityHashSet<Grammar> visited = new IdentityHashSet<Grammar>();

		@Override
		public Void of(Grammar grammar) {
			if (visited.contains(grammar)) return null;
			visited.add(grammar);
			return grammar.dispatch(this);
		}
		
	}

	/**
	 * Casts each terminal's object to Pattern and collects the patterns into a hash set.
	 */
	public static Set<Pattern> terminalPatterns(Grammar grammar) {
		final Set<Pattern> patterns = new HashSet<Pattern>();
		new Walk2() {
			@Override
			public Void ofTerminal(Terminal grammar) {
				patterns.add((Pattern)grammar.object);
				return null;
			}
			@Override
			public Void ofEmpty(Empty grammar) {
				return null;
			}
		}.of(grammar);
		return patterns;
	}

	/**
	 * Collects every reachable Terminal node into a hash set.
	 */
	public static Set<Terminal> terminalGrammars(Grammar grammar) {
		final Set<Terminal> terminals = new HashSet<Terminal>();
		new Walk2() {
			@Override
			public Void ofTerminal(Terminal grammar) {
				terminals.add(grammar);
				return null;
			}
		}.of(grammar);
		return terminals;
	}
	
	/**
	 * Copies the composite structure while sharing terminals and empties. Each original composite
	 * is mapped to its new node before its children are copied. A cycle back to that node returns
	 * the new, not yet initialized node, so the copy keeps the same cycles.
	 */
	public static class Copy implements GrammarFunction<Grammar> {
		protected final Map<Grammar, Grammar> visited = new IdentityHashMap<Grammar, Grammar>();
		
		@Override
		public Grammar of(Grammar grammar) {
			return grammar.dispatch(this);
		}
		
		@Override
		public Grammar ofUnion(Union grammar) {
			Grammar union = visited.get(grammar);
			if (union == null) {
				visited.put(grammar, union = new Union());
				return ((Union)union).init(of(grammar.g1), of(grammar.g2));
			} else {
				return union;
			}
		}

		@Override
		public Grammar ofConcatenation(Concatenation grammar) {
			Grammar concatenation = visited.get(grammar);
			if (concatenation == null) {
				visited.put(grammar, concatenation = new Concatenation());
				return ((Concatenation)concatenation).init(of(grammar.g1), of(grammar.g2));
			} else {
				return concatenation;
			}
		}

		@Override
		public Grammar ofTerminal(Terminal grammar) {
			return grammar;
		}

		@Override
		public Grammar ofEmpty(Empty grammar) {
			return grammar;
		}
		
		@Override
		public String toString() {
			return "copy";
		}
	}
	
	/**
	 * A fresh Copy per call, so no mapping carries over between copies.
	 */
	public static Grammar copy(Grammar grammar) {
		return new Copy().of(grammar);
	}
	
	/**
	 * Returns every node reachable from grammar, including terminals and empties, in Walk2's
	 * identity set.
	 */
	public static Set<Grammar> elements(Grammar grammar) {
		Walk2 walk = new Walk2() {};
		walk.of(grammar); // walk adds all grammar elements to 'visited'.
		return walk.visited;
	}
	
	/**
	 * EMPTY has no sequences and prints as {}, while EMPTY_SEQUENCE holds just the empty sequence
	 * and prints as "".
	 */
	public static final Grammar EMPTY = new Empty(false);
	public static final Grammar EMPTY_SEQUENCE = new Empty(true);

	/**
	 * Flattens a right-nested concatenation chain. Example: Concat(a, Concat(b, c)) gives [a, b,
	 * c]. A left-nested Concat(Concat(a, b), c) gives [Concat(a, b), c], and a non-concatenation
	 * gives a one-element list.
	 */
	public static List<Grammar> toList(Grammar grammar) {
		List<Grammar> result = new ArrayList<Grammar>();
		while (grammar instanceof Concatenation) {
			Concatenation c = (Concatenation)grammar;
			result.add(c.g1);
			grammar = c.g2;
		}
		result.add(grammar);
		return result;
	}
	
	public static Lexer getLexer(Grammar grammar) {
		List<Pattern> list = new ArrayList<Pattern>(terminalPatterns(grammar));
		list.add(Patterns.WHITE_SPACE_NEWLINE_OR_COMMENTS);
		// The comparison puts SingletonPattern instances first, since false sorts before true.
		// List.sort is stable, so patterns within each group keep the order taken from the hash
		// set.
		list.sort((p1, p2) -> {
			return Boolean.valueOf(!(p1 instanceof SingletonPattern)).compareTo(!(p2 instanceof SingletonPattern));
		});
		return Patterns.lexer(list.toArray(new Pattern[0]));
	}
	
	/**
	 * Compares grammars by behaviour rather than shape. They must agree on producing the empty
	 * sequence and a non-empty sequence. For every pattern that can start either one, the
	 * selections of both for that pattern must be equal in turn. A key built from the two grammars
	 * marks the pair as seen, so a pair met again counts as equal.
	 */
	private static boolean grammarEquals(Grammar grammar1, Grammar grammar2, HashSet<Object> visited) {
		if (grammar1 == grammar2) return true;
		if (grammar1.containsEmptySequence() != grammar2.containsEmptySequence()) return false;
		if (grammar1.containsNonEmptySequence() != grammar2.containsNonEmptySequence()) return false;
		Object cycle = Patterns.identityKey(grammar1, grammar2);
		if (visited.contains(cycle)) return true;
		visited.add(cycle);
		// The union of both transition sets is used, so a pattern only one grammar can start with
		// still gets compared against the other's selection.
		for (Object key : union(transitions(grammar1), transitions(grammar2))) {
			if (!grammarEquals(Selections.simplifySelect(key, grammar1), Selections.simplifySelect(key, grammar2), visited)) {
				return false;
			}		
		}
		return true;
	}
	
	public static boolean equals3(Grammar grammar1, Grammar grammar2) {
		return grammarEquals(grammar1, grammar2, new HashSet<Object>());
	}
	
	/**
	 * Hashes the set of patterns that can begin a sequence.
	 */
	public static int hashCode3(Grammar grammar) {
		return transitions(grammar).hashCode();
	}

	/**
	 * Returns a new set and leaves both inputs unchanged.
	 */
	public static Set<Pattern> union(Set<Pattern> transitions1, Set<Pattern> transitions2) {
		Set<Pattern> set = new HashSet<Pattern>();
		set.addAll(transitions1);
		set.addAll(transitions2);
		return set;
	}
		
	/**
	 * Returns a new visitor each call, with its own visited map. Each grammar's set is stored
	 * before its contents are computed, so a cycle sees the partly filled set. Example, A =
	 * Concat(A, x) | y: the inner of(A) returns the still-empty set, the concatenation adds
	 * nothing, and then y is added, giving {y}.
	 */
	public static final GrammarFunction<Set> TRANSITIONS() { 
		return new GrammarFunction<Set>() {
			final Map<Grammar, Set> visited = new IdentityHashMap<Grammar, Set>();
			
			public Set of(Grammar grammar) {
				Set transitions = visited.get(grammar);
				if (transitions == null) {
					visited.put(grammar, transitions = new HashSet());
					transitions.addAll(grammar.dispatch(this));
				}
				return transitions;
			}
			
			public Set ofUnion(Union grammar) {
				return union(of(grammar.g1), of(grammar.g2));
			}
			
			public Set ofConcatenation(Concatenation grammar) {
				// A concatenation starts with g1's patterns, plus g2's when g1 can be empty.
				// Example: Concat("", y) gives {y}.
				return grammar.g1.containsEmptySequence() ? union(of(grammar.g1), of(grammar.g2)) : of(grammar.g1);
			}
			
			@Override
			public Set ofTerminal(Terminal grammar) {
				// Sets hold the terminals' objects themselves, which transitions treats as
				// Patterns.
				return Collections.singleton(grammar.object);
			}
			
			@Override
			public Set ofEmpty(Empty grammar) {
				return Collections.EMPTY_SET;
			}
			
			public String toString() {
				return "TRANSITIONS";
			}
		};
	}
	
	// Get transitions in a graph.
	
	public static Set<Pattern> transitions(Grammar g) {
		return TRANSITIONS().of(g);
	}
		
	/**
	 * Predicate that select consults to prune sub-grammars; anything rejected yields EMPTY.
	 */
	public static interface Accepter {
		
		public boolean accepts(Grammar grammar);
	}
	
	// Selects the part of a grammar that follows the given pattern.

	public static final GrammarFunction<Grammar> select(Object pattern, Accepter accepter) {
		// Builds the grammar of what may follow pattern, in the manner of a Brzozowski derivative.
		// Terminals match by identity of their object.
		return new GrammarFunction<Grammar>() {

			@Override
			public Grammar of(Grammar grammar) {
				return grammar.dispatch(this);
			}

			// Each composite caches a single pattern and selection, so selecting a different
			// pattern overwrites the cache, and get returns null on a mismatch.
			private Grammar get(Composite grammar) {
				return grammar.pattern == pattern ? grammar.selection : null;
			}
			
			private void put(Composite grammar, Grammar selection) {
				grammar.pattern = pattern;
				grammar.selection = selection;
			}
			
			@Override
			public Grammar ofUnion(Union grammar) {
				if (!accepter.accepts(grammar)) return Grammars.EMPTY;
				Grammar g = this.get(grammar);
				if (g != null) return g;
				if (accepter.accepts(grammar.g1)) {
					if (accepter.accepts(grammar.g2)) {
						Union union = new Union();
						this.put(grammar, union); // Put right away because of recurrence.
						union.init(this.of(grammar.g1), this.of(grammar.g2));
						return union;
					} else {
						// With only one branch accepted, the selection is that branch's alone, and
						// nothing new is built.
						g = this.of(grammar.g1);
					}
				} else {
					g = this.of(grammar.g2);
				}
				this.put(grammar, g);
				return g;
			}

			@Override
			public Grammar ofConcatenation(Concatenation grammar) {
				if (!accepter.accepts(grammar)) return Grammars.EMPTY;
				Grammar g = this.get(grammar);
				if (g != null) return g;
				Grammar g1 = grammar.g1;
				Grammar g2 = grammar.g2;
				if (accepter.accepts(g1)) {
					// When g1 can be empty, the pattern may begin either g2 or g1. The result is
					// the union of g2's selection and g1's selection followed by g2.
					if (g1.containsEmptySequence()) {
						if (accepter.accepts(g2)) {
							Union union = new Union();
							this.put(grammar, union); // Need to be put right away because of recurrence.
							union.init(this.of(g2), new Concatenation(this.of(g1), g2));
							return union;
						}
					}
					// When g1 is exactly the terminal for pattern, g2 itself follows. It is
					// returned directly, with no new node and no cache entry.
					if (g1 instanceof Terminal && ((Terminal)g1).object == pattern) {
						return g2;
					}
					Concatenation concatenation = new Concatenation();
					this.put(grammar, concatenation);
					concatenation.init(this.of(g1), g2);
					return concatenation;
				} else if (g1.containsEmptySequence()) {
					g = this.of(g2);
				} else {
					g = Grammars.EMPTY;
				}
				this.put(grammar, g);
				return g;
			}

			@Override
			public Grammar ofTerminal(Terminal grammar) {
				return grammar.object == pattern ? Grammars.EMPTY_SEQUENCE : Grammars.EMPTY;
			}

			@Override
			public Grammar ofEmpty(Empty grammar) {
				return Grammars.EMPTY;
			}

			@Override
			public String toString() {
				return "SELECT2";
			}
		};
	}

	
	// If only one reference then does not need to be generated. It can simply be replaced inline.
	
	public static Map<Grammar, Integer> refCounts(Grammar grammar, final boolean iterate) {
		final Map<Grammar, Integer> counts = new IdentityHashMap<Grammar, Integer>();
		new Walk() {
			public Void of(Grammar grammar) {
				if (!iterate && grammar instanceof ImmutableGrammar) {
					return null;
				}
				Integer count = counts.get(grammar);
				if (count != null) {
					counts.put(grammar, count+1);
				} else {
					counts.put(grammar, 1);
					grammar.dispatch(this);
				}
				return null;
			}
		}.of(grammar);
		return counts;
	}
	
	public static Set<Grammar> stops(Grammar grammar) {
		// A node is PENDING while it is on the current recursion path. Reaching it again while
		// PENDING marks it RECURSIVE, and nodes that have finished are not revisited.
		final Object UNSET = null;
		final Object PENDING = new Object();
		final Object RECURSIVE = new Object();
		final Object NOT_RECURSIVE = new Object();
		final Map<Grammar, Object> visited = new IdentityHashMap<Grammar, Object>();
		new Walk() {
			@Override
			public Void of(Grammar grammar) {
				if (grammar instanceof ImmutableGrammar) return null; // These should not be displayed as stops.
				Object value = visited.get(grammar);
				if (value == PENDING) {
					visited.put(grammar, RECURSIVE);
				} else if (value == UNSET) {
					visited.put(grammar, PENDING);
					grammar.dispatch(this);
					// Only the node where a cycle closes is marked. For A → B → A entered at A, A
					// is marked RECURSIVE, while B still reads PENDING here and becomes
					// NOT_RECURSIVE.
					if (visited.get(grammar) == PENDING) {
						visited.put(grammar, NOT_RECURSIVE);
					}
				}
				return null;
			}
		}.of(grammar);
		Set<Grammar> recursives = new IdentityHashSet<Grammar>();
		for (Map.Entry<Grammar, Object> e : visited.entrySet()) {
			if (e.getValue() == RECURSIVE) {
				recursives.add(e.getKey());
			}
		}
		return recursives;
	}
	
	public static Grammar terminal(Pattern pattern, String name) {
		// The pattern is interned before wrapping, and the terminal is registered under name.
		Terminal terminal = new Terminal(Patterns.intern(pattern));
		setName(terminal, name);
		return terminal;
	}

	public static Grammar terminal(String string, String name) {
		// An empty string yields the shared EMPTY_SEQUENCE, and no name is recorded for it.
		if (string.length() == 0) return EMPTY_SEQUENCE;
		return terminal(Patterns.pattern(string), name);
	}

	public static Grammar terminal(String string) {
		return terminal(string, string);
	}

	public static boolean isEmptySequence(Grammar grammar) {
		// Identity with EMPTY_SEQUENCE is a shortcut; otherwise both fixed-point analyses must
		// agree that only the empty sequence is produced.
		return grammar == EMPTY_SEQUENCE || grammar.containsEmptySequence() && !grammar.containsNonEmptySequence();
	}

	public static Grammar append(Grammar grammar1, Grammar grammar2) {
		return new Concatenation(grammar1, grammar2);
	}

	/**
	 * Nests to the left: [a, b, c] becomes ((a b) c). A single element is returned as is, and an
	 * empty array throws ArrayIndexOutOfBoundsException, as does append2.
	 */
	private static Grammar append1(Grammar[] grammars) {
		Grammar grammar = grammars[0];
		for (int i = 1; i < grammars.length; ++i) {
			grammar = new Concatenation(grammar, grammars[i]);
		}
		return grammar;
	}

	/**
	 * Nests to the right: [a, b, c] becomes (a (b c)), the shape toList flattens back.
	 */
	private static Grammar append2(Grammar[] grammars) {
		Grammar grammar = grammars[grammars.length-1];
		for (int i = grammars.length-2; i >= 0; --i) {
			grammar = new Concatenation(grammars[i], grammar);
		}
		return grammar;
	}

	public static Grammar append(Grammar[] grammars,  boolean left) {
		return left ? append1(grammars) : append2(grammars);
	}
	
	public static Grammar append(Grammar... grammars) {
		return append2(grammars);
	}

	public static Grammar union(Grammar grammar1, Grammar grammar2) {
		return new Union(grammar1, grammar2);
	}
	
	/**
	 * Prints a grammar. Nodes referenced at least twice are written as "name = ..." on first use
	 * and as just the name afterwards, which also ends cycles, because every node on a cycle is
	 * reached twice. refs must hold a count for every mutable grammar reached, as
	 * refCounts(grammar, false) does; a missing entry fails when unboxed.
	 */
	public static final GrammarFunction<Void> TO_STRING(final Stream<Character> stream, final Map<Grammar, Integer> refs) {
		return new GrammarFunction<Void>() {
			private Set<Grammar> written = new IdentityHashSet<Grammar>();
			
			@Override
			public Void of(Grammar grammar) {
				if (grammar instanceof ImmutableGrammar || refs.get(grammar) < 2) {
					grammar.dispatch(this);
				} else {
					String name = Grammars.getName(grammar);
					if (!written.contains(grammar)) {
						written.add(grammar);
						PrintStream.write(stream, name);
						PrintStream.write(stream, " = ");
						grammar.dispatch(this);
					} else {
						PrintStream.write(stream, name);
					}
				}
				return null;
			}

			// Writes str1, the first child, str2, the second child and then str3. Unions print as
			// {a | b} and concatenations as (a b).
			private Stream<Character> write(Stream<Character> stream, String str1, String str2, String str3, Composite grammar) {
				PrintStream.write(stream, str1);
				of(grammar.g1);
				stream = PrintStream.write(stream, str2);
				of(grammar.g2);
				PrintStream.write(stream, str3);
				return stream;
			}

			@Override
			public Void ofUnion(Union grammar) {
				write(stream, "{", " | ", "}", grammar);
				return null;
			}

			@Override
			public Void ofConcatenation(Concatenation grammar) {
				write(stream, "(", " ", ")", grammar);
				return null;
			}

			@Override
			public Void ofTerminal(Terminal grammar) {
				PrintStream.write(stream, Grammars.getName(grammar));
				return null;
			}

			@Override
			public Void ofEmpty(Empty grammar) {
				PrintStream.write(stream, grammar.containsEmptySequence ? "\"\"" : "{}");
				return null;
			}

			public String toString() {return "toString";}
			
		};
	}
	
	/**
	 * Static identity map shared by all callers, so a name set for one grammar never applies to an
	 * equal-looking copy.
	 */
	private static final Map<Grammar, String> GRAMMAR_TO_NAME = new IdentityHashMap<Grammar, String>();
		
	public static void setName(Grammar grammar, String name) {
		GRAMMAR_TO_NAME.put(grammar, name);
	}
	
	/**
	 * Reduces any int to two digits. Example: c = 13 gives 507 % 100 = 7, printed as "07". c = -1
	 * gives -39, shifted to 61. An overflowing c * 39 still lands in -99..99 before the shift.
	 */
	private static String stringOf(int c) {
		c = (c*39)%100;
		if (c < 0) c = 100 + c;
		String s = Integer.toString(c);
		s = "00".substring(s.length()) + s;
		return s; 
	}
	
	public static String getGivenName(Grammar grammar) {
		return GRAMMAR_TO_NAME.get(grammar);
	}
	
	public static String getName(Grammar grammar) {
		String name = getGivenName(grammar);
		if (name == null) {
			// Unnamed grammars get "G" plus two digits, so at most 100 generated names exist and
			// different grammars can share one.
			name = "G" + stringOf(System.identityHashCode(grammar));
		}
		return name;
	}
	
	public static String toString(Grammar grammar) {
		// Collects characters in a StringBuffer through an inline Stream whose write returns
		// itself. Immutable grammars are left out of the counts and so are always printed inline.
		StringBuffer buf = new StringBuffer();
		Grammars.TO_STRING(new Stream<Character>() {
			@Override
			public Stream<Character> write(Character character) {
				buf.append(character);
				return this;
			}
		}, Grammars.refCounts(grammar, false)).of(grammar);
		return buf.toString();
	}
	
}
