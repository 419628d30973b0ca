package church.compiler.regex;

import church.compiler.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.tree.TreeNode;

public abstract class Patterns {
	// Intern:
	private final static HashMap<Pattern,Pattern> INTERN_CACHE = new HashMap<Pattern,Pattern>();
		
	// Debugging:
	private final static int PATTERNS = 0;
	private final static int LAZY_SETS = 1;
	
	private final static int INTERNAL_PATTERN_REPRESENTATION = LAZY_SETS;
	
	private static String stringOf(int seed) {
		seed = 39*seed;
		seed %= 100;
		seed = Math.abs(seed);
		String ret = Integer.toString(seed);
		return "00".substring(ret.length())+ret;
	}

	// Map from pattern to name:
	//  use WeakHashMap for memory usage
	private final static Map<Pattern,String> PATTERN_TO_NAME = new WeakHashMap<Pattern,String>(); 
	
	public static String getGivenName(Pattern p) {
		return PATTERN_TO_NAME.get(p);
	}
	
	public static void setGivenName(Pattern p, String name) {
		PATTERN_TO_NAME.put(p,name);		
	}
	
	// Match naming support
	public static String getName(Pattern p) {
		String given = getGivenName(p);
		return given == null ? "pattern#"+(stringOf(System.identityHashCode(p))) : given;		
	}
	
	// Pattern `Symbols`
	private final static Pattern ABSENT = null; // A really long name for null. 
	public final static Pattern EMPTY = new Empty(false);
	public final static Pattern EMPTY_SEQUENCE = new Empty(true);
	private final static Pattern ERROR = pattern("<ERROR>");
	public final static Pattern ANY_CHARACTER = range((char)0,(char)255);
	
	// Base Pattern

	public final static Pattern WHITE_SPACE_CHARACTER = union(" \t\n\r\f\u000b");
	public final static Pattern NON_WHITESPACE_CHARACTER = setdiff(ANY_CHARACTER, WHITE_SPACE_CHARACTER);
	public final static Pattern WHITE_SPACE = repeatAtLeastOnce(WHITE_SPACE_CHARACTER);

	private final static Pattern JAVA_CHAR_BODY = union(not('\''),pattern("\\'"));
	public final static Pattern JAVA_CHAR = append('\'',append(JAVA_CHAR_BODY,pattern('\'')));
	public final static Pattern JAVA_STRING = append('"',matchStringBody('\\','"'));
	
	public final static Pattern BOOLEAN = union(pattern("true"),pattern("false"));
	
	public final static Pattern SIGN = union(pattern('+'),pattern('-'));
	public final static Pattern DIGIT = range('0','9');
	public final static Pattern HEX_DIGIT = union(DIGIT,union(range('a','f'),range('A','F')));
	public final static Pattern HEXADECIMAL = append(pattern("0x"),repeatAtLeastOnce(HEX_DIGIT));
	public final static Pattern INTEGER = repeatAtLeastOnce(DIGIT);
	public final static Pattern SIGNED_INTEGER = sign(INTEGER);
	public final static Pattern DECIMAL = appendOrUnion(INTEGER,append('.',INTEGER));
	public final static Pattern REAL = append(DECIMAL,optional(append('e',SIGNED_INTEGER)));
	public final static Pattern FLOAT = append(REAL,union(pattern('f'),pattern('F')));
	public final static Pattern DOUBLE = append(REAL,union(pattern('d'),pattern('D')));
	public final static Pattern FLOATING_POINT = union(REAL,FLOAT,DOUBLE);
	public final static Pattern NUMBER = union(INTEGER,HEXADECIMAL,FLOATING_POINT);
	
	private static Pattern ESCAPED_CHAR = append(pattern('\\'),union(INTEGER,union("ntrfb'\"\\")));
	private static Pattern UNICODE_CHAR = append(pattern("\\u"),repeat(HEX_DIGIT));
	public final static Pattern JAVA_CHARACTER = append(pattern('\''),union(UNICODE_CHAR,ESCAPED_CHAR,ANY_CHARACTER),pattern('\''));

	public final static Pattern SQL_STRING = string('\'','\'','\'');
	public final static Pattern STRING = union(SQL_STRING,JAVA_STRING);

	public final static Pattern LETTER = union(range('a','z'),range('A','Z'));
	public final static Pattern WORD = repeatAtLeastOnce(LETTER);
	public final static Pattern IDENTIFIER_CHAR = union(pattern('_'),LETTER);
	public final static Pattern SQL_IDENTIFIER = append(union(union("_@"),LETTER),repeat(union(union("._*"),LETTER,DIGIT)));
	public final static Pattern IDENTIFIER = append(IDENTIFIER_CHAR,repeat(union(IDENTIFIER_CHAR,DIGIT)));
	public final static Pattern JAVA_LINE_COMMENT = append(pattern("//"),append(repeat(not('\n')),pattern('\n')));
	public final static Pattern JAVA_BLOCK_COMMENT = append(pattern("/*"),matchBlockCommentEnd());
	public final static Pattern JAVA_ANNOTATION = append(pattern('@'),IDENTIFIER);
	
	public final static Pattern JAVA_COMMENT = union(JAVA_LINE_COMMENT,JAVA_BLOCK_COMMENT,JAVA_ANNOTATION);
	public final static Pattern NEW_LINE = union(pattern('\n'),pattern('\r'),pattern("\r\n"));
	public final static Pattern WHITE_SPACE_NEWLINE_OR_COMMENT = union(WHITE_SPACE_CHARACTER,JAVA_COMMENT);
	public final static Pattern WHITE_SPACE_NEWLINE_OR_COMMENTS = repeatAtLeastOnce(WHITE_SPACE_NEWLINE_OR_COMMENT);
	public final static Pattern WHITE_SPACE_NEWLINE_OR_COMMENTS_OPT = repeat(WHITE_SPACE_NEWLINE_OR_COMMENT);
	
	public final static Pattern COMPARATOR = union(pattern("=="),pattern("<>"),pattern("<="),pattern(">="),pattern("!="));
	public final static Pattern SQL_OPERATOR = union(COMPARATOR,pattern('='),pattern("*="),pattern("=*"));
	public final static Pattern JAVA_LITERAL = union(NUMBER,JAVA_CHARACTER,JAVA_STRING);
	public final static Pattern JAVA_IDENTIFIER_OR_LITERAL = union(IDENTIFIER,JAVA_LITERAL);
	
	public final static Pattern TOKEN = union(NON_WHITESPACE_CHARACTER,IDENTIFIER,COMPARATOR,SQL_OPERATOR,STRING,NUMBER);
	

	// Interface:
	static private Pattern stringBody(char open, char escape, char close) {
		return repeat(union(setdiff(not(open),pattern(escape)),append(escape,pattern(close))));
	}
	
	static private Pattern string(char open, char escape, char close) {
		return append(open,append(stringBody(open,escape,close),pattern(open)));
	}
	
	public static Pattern pattern(char c) {
		return append(c,EMPTY_SEQUENCE);
	}

	private static Pattern not(char c) {
		return setdiff(ANY_CHARACTER,pattern(c));
	}
	
	public static Pattern range(char first, char last) {
		DefaultPattern set = new DefaultPattern(false);
		set.put(last,EMPTY_SEQUENCE);
		for (char c=first;c<last;c++)
			set.put(c,EMPTY_SEQUENCE);
		return set;
	}
	
	public static Pattern pattern(String string) {		
		Pattern set = EMPTY_SEQUENCE;		
		for (int i=string.length()-1;i!=-1;i--)
			set = append(string.charAt(i),set);
		PATTERN_TO_NAME.put(set,"pattern("+string+")");
		return set;
	}

	public static Pattern get(Pattern pattern, CharSequence string) {
		Pattern q = pattern;
		int length =string.length();
		if (length==0)
			return q;
		for (int i=0;i<length-1;i++) {
			if (!q.containsNonEmptySequence())
				return EMPTY;
			q = q.get(string.charAt(i));	
		}
		return q.get(string.charAt(length-1));
	}
	
	public static boolean contains(Pattern pattern, CharSequence text) {
		Pattern q = pattern;
		for (int i=0;i<text.length();i++) {
			if (!q.containsNonEmptySequence())
				return false;
			q = q.get(text.charAt(i));	
		}
		return q.containsEmptySequence();
	}
	
	// TODO: Can/Should we add words to a trie when building an NFA? 
	
	public static Pair<Object,CharSequence> parse(Pattern pattern, CharSequence string) {
		Pattern q = pattern;
		int index=-1;
		int i=0;
		while (true) {
			if (isEmpty(q))
				break;
			// TODO: containsEmptySequence will need to be fixed (once trie's are added):
			if (q.containsEmptySequence())
				index = i; // match
			if (i==string.length()) 
				break;
			// TODO: get will need to be cached (when tries are added)
			q = q.get(string.charAt(i++));	
		}
		if (index==-1)
			return Pair.NULL;
		return new Pair<Object,CharSequence>(string.subSequence(0,index),string.subSequence(index,string.length()));
	}
	
	public static int longestMatch(Pattern pattern, CharSequence s, int first, int last) {
		Pattern q = pattern;
		int index=first-1;
		int i = first;
		while (true) {
			if (q.containsEmptySequence())
				index = i;
			if (!q.containsNonEmptySequence() || i==last)
				return index-first;
			q = q.get(s.charAt(i++));	
		}
	}
	
	public static int longestMatch(Pattern pattern, CharSequence s) {
		return longestMatch(pattern,s,0,s.length());
	}
	
	public static Token read(Lexer lexer, CharSequence s) {
		int match = longestMatch(lexer.union,s);
		if (match==-1)
			return new Token(ERROR,s.subSequence(0,1));
		s = s.subSequence(0,match);
		return new Token(lexer.getPattern(s),s);
	}

	// LazySet used in NFA->DFA construction
	private static class LazyPattern implements MutablePattern {
		private Map<Pattern,Boolean> s = new IdentityHashMap<Pattern,Boolean>();
		public Set<Pattern> getSet() {
			return s.keySet();
		}
		public void add(Pattern pattern) {
			s.put(pattern,Boolean.TRUE);
		}
		@Override
		public boolean equals(Object obj) {
			if (this==obj)
				return true;
			if (obj==null || getClass()!=obj.getClass())
				return false;
			LazyPattern set = (LazyPattern)obj;
			if (!s.equals(set.s))
				return false;
			return true;
		}
		@Override
		public int hashCode() {
			return s.hashCode();
		}
		public Pattern get(char c) {
			LazyPattern q = new LazyPattern();
			for (Pattern set : getSet()) {
				Pattern p = set.get(c);
				if (p!=EMPTY)
					q.add(p);
			}
			return q;
		}
		public boolean containsEmptySequence() {
			for (Pattern set : getSet()) {
				if (set.containsEmptySequence())
					return true;
			}
			return false;
		}
		public boolean containsNonEmptySequence() {
			return !s.isEmpty();
		}
		public void copyInto(Mutable set) {
			throw new RuntimeException("oof");			
		}
		@Override
		public MutablePattern copy() {
			LazyPattern copy = new LazyPattern();
			copy.s.putAll(s);
			return copy;
		}
		@Override
		public boolean contains(CharSequence s) {
			throw new RuntimeException("oof");			
		}
		public void put(char c,Pattern p) {
			throw new RuntimeException("oof");			
		}
		public void setContainsEmptySequence(boolean flag) {
			throw new RuntimeException("oof");			
		}
	}
			
	// Helpers:
	private static Object idObjKey(Object o1, Object o2) {
		List key = new ArrayList();
		key.add(Integer.valueOf(System.identityHashCode(o1)));
		key.add(o2);
		return key;
	}
	
	public static Object identityKey(Object o1, Object o2) {
		// Memory efficient but less semantically meaningful keys (longs instead of list of int, obj)
		return (((long)System.identityHashCode(o1)<<32)+System.identityHashCode(o2));
	}
		
	public static boolean isEmpty(Pattern s) {
		return 
			s==EMPTY ||
			!s.containsEmptySequence() && !s.containsNonEmptySequence();
	}

	public static boolean isEmptySequence(Pattern s) {
		return 
			s==EMPTY_SEQUENCE ||
			s.containsEmptySequence() && !s.containsNonEmptySequence();
	}

	public static Pattern append(char c, Pattern rest) {
		return new SingletonPattern(c,rest,false);
	}

	private static Pattern union1(Pattern set) {
		if (!(set instanceof LazyPattern)) {
			return set;
		}
		Set s =((LazyPattern)set).getSet(); 
		if (s.size()==0)
			return EMPTY;
		else if (s.size()==1)
			return ((Pattern)s.iterator().next());
		else 
			return Patterns.union((Pattern[])s.toArray(new Pattern[0]));
	}
	
	private static Pattern append(Pattern left, Pattern right, Pattern consumed, HashMap<Object,Pattern> visited) {
		if (isEmpty(left))
			return union1(right);

		if (left.containsEmptySequence())
			right = union(right,consumed);
															
		Object hashcode = idObjKey(left,right);
		
		Pattern q = visited.get(hashcode);
		if (q!=ABSENT) 
			return q;			
		
		// Create set after lookup:
		DefaultPattern newSet = new DefaultPattern(
			left.containsEmptySequence() &&
			right.containsEmptySequence());
		visited.put(hashcode,newSet);
			
		for (char c=0;c<256;c++)
			newSet.put(c,append(left.get(c),right.get(c),consumed,visited));
		
		return newSet;
	}
	
	public static Pattern append(Pattern left, Pattern right) {
		return append(left,new LazyPattern(),right,new HashMap<Object,Pattern>());
	}
	
	public static Pattern append(Pattern... s) {
		Pattern q = s[0];
		for (int i=1;i<s.length;i++)
			q=append(q,s[i]);
		return q;
	}
	
	private static Pattern union(Pattern left, Pattern right, Map<Object,Pattern> visited) {
		if (isEmpty(left))
			return right;
		if (isEmpty(right))
			return left;
		// TODO: CUT TIME COMPLEXITY ...
		if (left==right) 
			return left;
		
		Object key = identityKey(left,right);
		Pattern p = visited.get(key);
		if (p!=ABSENT)
			return p;		
		
		DefaultPattern newSet = new DefaultPattern(
			left.containsEmptySequence() ||
			right.containsEmptySequence());
		visited.put(key,newSet);
		
		for (char c=0;c<256;c++) {
			newSet.put(c,union(left.get(c),right.get(c),visited));
		}
		
		return newSet;
	}
	
	public static Pattern union(Pattern left, Pattern right) {
		if (INTERNAL_PATTERN_REPRESENTATION==LAZY_SETS && left instanceof LazyPattern) {
			// Add right to a copy of the lazy set left
			LazyPattern copy = (LazyPattern)left.copy();
			copy.add(right);
			return copy;
		} else 
			return union(left,right,new HashMap<Object,Pattern>());
	}

	public static Pattern union(char[] chars) {
		DefaultPattern set = new DefaultPattern(false);
		for (char c : chars)
			set.put(c,Patterns.EMPTY_SEQUENCE);
		return set;
	}
	
	public static Pattern union(Pattern ... pattern) {
		Pattern q = EMPTY;
		for (Pattern alt : pattern)
			q=union(q,alt);
		return q;
	}

	public static Pattern union(String alphabet) {
		return union(alphabet.toCharArray());
	}
		
	
	// AKA difference or "minus" operator
	private static Pattern setdiff(Pattern left, Pattern right, Map<Object,Pattern> visited) {
		// TODO: CUT TIME COMPLEXITY !
		if (isEmpty(left))
			return left;
		if (isEmpty(right))
			return left;
		if (left==right)
			return Patterns.EMPTY;
		
		Object key = identityKey(left,right);
		Pattern p = visited.get(key);
		if (p!=ABSENT)
			return p;		
		
		DefaultPattern newSet = new DefaultPattern(
			left.containsEmptySequence()  &&
			!right.containsEmptySequence());
		visited.put(key,newSet);
		
		for (char c=0;c<256;c++)
			newSet.put(c,setdiff(left.get(c),right.get(c),visited));
		
		return newSet;
	}
	
	public static Pattern setdiff(Pattern left, Pattern right) {
		return setdiff(left,right,new HashMap<Object,Pattern>());
	}
	
	private static Pattern intersection(Pattern left, Pattern right, Map<Object,Pattern> visited) {
		// TODO: CUT TIME COMPLEXITY !
		// TODO: Intersection may produce false positives!!!!!
		if (isEmpty(left))
			return EMPTY;
		if (isEmpty(right))
			return EMPTY;
		if (left==right)
			return left;
		
		Object key = identityKey(left,right);
		Pattern p = visited.get(key);
		if (p!=ABSENT)
			return p;		
		
		DefaultPattern newSet = new DefaultPattern(
			left.containsEmptySequence() &&
			right.containsEmptySequence());
		visited.put(key,newSet);
		
		for (char c=0;c<256;c++)
			newSet.put(c,intersection(left.get(c),right.get(c),visited));
		
		return newSet;
	}
	
	public static Pattern intersection(Pattern left, Pattern right) {
		return simplify(intersection(left,right,new HashMap<Object,Pattern>()));
	}
	
	// TODO: Is this conservative? or liberal? (Which is fine? (intersects is not tested yet...))
	private static boolean intersects(Pattern left, Pattern right, Set<Object> visited) {
		if (isEmpty(left) || isEmpty(right))
			return false;
		if (left.containsEmptySequence() && right.containsEmptySequence())
			return true;
		Object key = identityKey(left,right);
		if (visited.contains(key))
			return false;
		visited.add(key);
		for (char c=0;c<256;c++)
			if (intersects(left.get(c),right.get(c),visited))
				return true;
		
		return false;
	}
	
	public static boolean intersects(Pattern left, Pattern right) {
		return intersects(left,right,new HashSet<Object>());
	}
	
	private static Pattern simplify(Pattern set, Map<Object,Pattern> visited) {
		if (!set.containsNonEmptySequence()) { 
			return set.containsEmptySequence() ? EMPTY_SEQUENCE : EMPTY ;		
		}
		Pattern p = visited.get(set);
		if (p!=ABSENT)
			return p;		
		
		DefaultPattern newSet = new DefaultPattern(set.containsEmptySequence());
		visited.put(set,newSet);
		
		for (char c=0;c<256;c++) {
			Pattern q = set.get(c);
			q = simplify(q,visited);
			if (!isEmpty(q))
				newSet.put(c,q);
		}
		return newSet;		
	}
	
	public static Pattern simplify(Pattern set) {
		return simplify(set,new IdentityHashMap<Object,Pattern>());
	}
	
	private static Pattern repeat(Pattern pattern, Pattern lookahead, HashMap<Pattern,Pattern> visited) {
		if (isEmpty(lookahead))
			return EMPTY;
		
		if (lookahead.containsEmptySequence())
			lookahead = Patterns.union(lookahead,pattern);
				
		Pattern q = visited.get(lookahead);
		if (q!=ABSENT)
			return q;
		
		DefaultPattern newpattern = new DefaultPattern(lookahead.containsEmptySequence());
		visited.put(lookahead,newpattern);
		
		for (char c=0;c<256;c++)
			newpattern.put(c,repeat(pattern,lookahead.get(c),visited));
		
		return newpattern;
	}

	public static Pattern repeat(Pattern pattern) {
		LazyPattern lookahead = new LazyPattern();
		lookahead.add(EMPTY_SEQUENCE);
		
		return repeat(pattern,lookahead,new HashMap<Pattern,Pattern>());
	}
	
	public static Pattern repeatAtLeastOnce(Pattern pattern) {
		return append(pattern,repeat(pattern));
	}
	
	public static Pattern optional(Pattern pattern) {
		if (pattern.containsEmptySequence())
			return pattern;		
		MutablePattern q = pattern.copy();
		q.setContainsEmptySequence(true);
		return q;
	}
	
	private static Pattern appendOrUnion(Pattern pattern, Pattern rest) {
		return union(append(pattern,optional(rest)),rest);
	}
	
	public static Pattern sign(Pattern pattern) {
		return append(Patterns.optional(SIGN),pattern);
	}
	
	public static Map<Character,Pattern> transitions(Pattern pattern) {
		final Map<Character,Pattern> result = new LinkedHashMap<Character, Pattern>();
		pattern.copyInto(new Pattern.Mutable() {
			@Override
			public void put(char c, Pattern value) {
				result.put(c,value);
			}
		});
		return result;
	}

	public static MutablePattern singletonPattern(boolean isEmpty) {
		return new SingletonPattern(isEmpty);
	}

	public static MutablePattern singletonPattern(char c,Pattern rest,boolean isEmpty) {
		return new SingletonPattern(c,rest,isEmpty);
	}

	// Sends every character from set to dest
	private static void fill(DefaultPattern set, Pattern dest) {
		for (char c=0;c<256;c++)
			set.put(c,dest);
	}
	
	// matcher for java block comments
	private static Pattern matchBlockCommentEnd() {
		DefaultPattern fini = new DefaultPattern(false);
		DefaultPattern hasHitStar = new DefaultPattern(false);
		fill(fini,fini);
		fini.put('*',hasHitStar);
		fill(hasHitStar,fini); // any other character after a '*' starts over
		hasHitStar.put('/',EMPTY_SEQUENCE);
		hasHitStar.put('*',hasHitStar);
		return fini;
	}
	
	// matcher for java/c string body with escape character
	private static Pattern matchStringBody(char escape, char quote) {
		DefaultPattern terminal = new DefaultPattern(false);
		
		fill(terminal,terminal);
		terminal.put(quote,EMPTY_SEQUENCE);
		
		DefaultPattern next = new DefaultPattern(false);
		terminal.put(escape,next);
		
		fill(next,terminal);
		return terminal;
	}
	
    // Useful for graphical debugging in a JTree
	public static class PatternNode extends AbstractTreeNode {		
		String name;
		Pattern p;
		
		List<String> keys;
		List<Pattern> values;		
		
		private static String name(char c) {
			if (c<' ')
				return "\\"+Integer.toOctalString(c);
			if (c>127)
				return "u"+Integer.toHexString(c);
			else 
				return new String(new char[]{c});			
		}
		
		public PatternNode(String name, final Pattern p) {
			this.p = p;
			this.name = name;
			this.keys = new ArrayList<String>();
			this.values = new ArrayList<Pattern>();

			p.copyInto(new Pattern.Mutable() {
				@Override
				public void put(char c, Pattern value) {
					keys.add(PatternNode.name(c));
					values.add(value);
				}				
			});

			if (p.containsEmptySequence()) {
				keys.add("\"\"");
				values.add(EMPTY_SEQUENCE);
			}
		}
		
		// TreeNode
		@Override
		public TreeNode getChildAt(int index) {
			return new PatternNode(keys.get(index),values.get(index));
		};
		@Override
		public int getChildCount() {
			return values.size();
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	public static TreeNode treeNode(String name, Pattern p) {
		return new PatternNode(name,p);
	}

	// -- //
	
	private static void toString(Pattern s, final StringBuffer b, final Map<Pattern,String> visited) {
		final List l = new ArrayList();
		
		l.add(s);
		while(!l.isEmpty()) {
			Pattern pattern = (Pattern)l.remove(0);
			final String myName = name(pattern,visited);
			
			pattern.copyInto(new Pattern.Mutable() {
				@Override
				public void put(char c, Pattern value) {
					if (!visited.containsKey(value))
						l.add(value);
					b.append(myName+" -"+c+"-> "+name(value, visited)+", ");
				}				
			});
		}
	}
	
	private static String name(Pattern set, Map<Pattern,String> debugMap) {
		String name = debugMap.get(set);
		if (name==null) {
			name = set.containsEmptySequence() ? ("["+debugMap.size()+"]") :("("+debugMap.size()+")");
			debugMap.put(set,name);		
		}
		return name;
	}
	
	public static String toString(Pattern pattern) {
		if (isEmpty(pattern))
			return "{}";
		StringBuffer b = new StringBuffer();
		b.append('{');
		toString(pattern,b,new IdentityHashMap<Pattern,String>());
		if (b.length()>2) {
			b.replace(b.length()-2,b.length(),"}");
		} else {
			b.append((pattern.containsEmptySequence() ? "\"\"":"") + '}');
		}
		return b.toString();
	}
	
	// -- // Equality!

	private static boolean equals(Pattern left, Pattern right, HashSet<Object> visited) {
		if (left==right)
			return true;

		if (left.containsEmptySequence()!=right.containsEmptySequence())
			return false;
		if (left.containsNonEmptySequence()!=right.containsNonEmptySequence())
			return false;
		// TODO: Need make sure that as long as there are no loops by the time 
		// we revisit a pair of nodes, both nodes must have their exits searched (as
		// if there were no name collision)
		Object key = identityKey(left,right); // TODO: this visited needs to keep FROM node. 
		if (visited.contains(key))
			return true;
		visited.add(key);
		for (char c=0;c<256;c++)
			if (!equals(left.get(c),right.get(c),visited))
				return false;
		
		return true;
	}
	
	public static boolean equals(Pattern left, Pattern right) {
		return equals(left,right,new HashSet<Object>());
	}
	
	public static int hashCode(Pattern pattern) {
		// NOTE: hash codes are not necessarily well distributed. 
		final int[] hashCode = new int[]{pattern.containsEmptySequence()?1:0};
		pattern.copyInto(new Pattern.Mutable() {
			@Override
			public void put(char c, Pattern value) {
				hashCode[0] += (int)c;
			}			
		});
		return hashCode[0];
	}
	
	public static Lexer lexer(Pattern[] syntax) {
		return new Lexer(syntax);
	}

	public static Pattern intern(Pattern p) {
		Pattern interned = INTERN_CACHE.get(p);
		if (interned==null) {
			INTERN_CACHE.put(p,p);
			interned = p;
		}
		return interned;
	}
	
	private static class Empty extends AbstractPattern {
		private boolean containsEmptySequence;
		public Empty(boolean containsEmptySequence) {
			this.containsEmptySequence = containsEmptySequence;
		}
		public boolean equals(Object obj) {
			if (this==obj)
				return true;
			if (!(obj instanceof Pattern))
				return false;
			Pattern pattern = (Pattern)obj;
			return containsEmptySequence == pattern.containsEmptySequence() && !pattern.containsNonEmptySequence();
		}
		public int hashCode() {
			return containsEmptySequence ? 1 : 0;
		}
		public Pattern get(char c) {
			return EMPTY;
		}
		public boolean containsEmptySequence() {
			return containsEmptySequence;
		}
		public boolean containsNonEmptySequence() {
			return false;
		}
		public void copyInto(Mutable set) {
		}
		public MutablePattern copy() {
			return new DefaultPattern(containsEmptySequence);
		}
		public String toString() {
			return containsEmptySequence ? "EMPTY_SEQUENCE" : "EMPTY";
		}
	}

}
