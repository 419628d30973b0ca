/*
 * Holds the symbol tables for compiling one class. They record which qualified classes are known,
 * which simple class names and unqualified method names resolve to which defining class, and which
 * static implementations exist for each symbol name. The constructor seeds these tables with
 * synthetic array, varargs and function classes, the class being compiled, primitives, known
 * java.lang names and the default imports. handleImport loads a class and registers its inner
 * classes, static methods and named members. Lookups such as getSymbolType and
 * findClassNameOfMatchingImplementationOf read these tables, and a name bound to conflicting
 * classes in an AmbiguousMap reads back as null. The context also prints types with the shortest
 * unambiguous class names and posts diagnostics with their source location.
 */
package church.compiler.gen;

import church.compiler.expr.Expression;
import church.compiler.expr.Expressions;
import church.compiler.expr.Symbol;
import church.compiler.parser.ChurchGrammarDelegate;
import church.compiler.parser.LineCounter;
import church.compiler.reflect.Class2;
import church.compiler.reflect.Field2;
import church.compiler.type.Type;
import church.compiler.type.TypeConstant;
import church.compiler.type.TypeMatcher;
import church.compiler.type.TypeSymbol;
import church.compiler.type.Types;
import church.compiler.util.Arrays2;
import church.compiler.util.Diagnostics;
import church.compiler.util.Interval;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;
import church.compiler.util.QualifiedName;
import church.compiler.util.Strings;
import church.compiler.util.TypeUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

/*
 * Information about all classes in the Church namespace that has been loaded or compiled.
 */
public class CompilationContext {
  private static final Logger LOG = LogManager.getLogger(CompilationContext.class);

  /**
   * Default starting array for a symbol name that has no registered static implementations yet.
   */
  private static final Entry<Type, String>[] EMPTY_ENTRY_ARRAY = new Entry[0];
  /**
   * Returned by getConstructorExpressionType after it posts an error, so callers still receive a
   * non-null type when a constructor's type cannot be found.
   */
  private static final TypeSymbol UNKNOWN_TYPE = TypeSymbol.get("Unknown type!!!");

  // =============== Constants

  private static final String[] PRIMITIVE_NAMES = "boolean,byte,short,int,long,float,double,char,void".split(",");
  /**
   * Boxed types plus Object and String; knownTypes maps each to its java.lang qualified name, e.g.
   * Integer to java.lang.Integer.
   */
  private static final String[] JAVA_LANG_SIMPLE_NAMES = "Boolean,Byte,Short,Integer,Long,Float,Double,Character,Void,Object,String".split(",");
  /**
   * isClassName consults this map to recognise names that need no class loading.
   */
  private static final Map<String, String> KNOWN_TYPES = knownTypes();

  /**
   * Fixed types for the language's built-in constructs, keyed by symbol name. getSymbolType
   * answers from here for unqualified or ambiguous symbols before it consults any class.
   */
  public static final Map<String, Type> LANGUAGE_CONSTRUCT_TYPES = languageConstructTypes();

  /**
   * Sentinel stored in the three AmbiguousMap fields when a name is bound to conflicting classes;
   * isAmbiguous and several lookups compare against it.
   */
  private static final String AMBIGUOUS_TYPE_NAME = "<AMBIGUOUS>";
  public static final TypeConstant AMBIGUOUS_TYPE = new TypeConstant("<AMBIGUOUS TYPE>");

  /**
   * Name under which the constructor registers the synthetic array class, the class that gives
   * arrays their length field.
   */
  public static final String ARRAY_TYPE_NAME = "<ArrayTypeName>";
  public static final TypeConstant RAW_ARRAY_TYPE = TypeUtilities.javaTypeNameToChurchType(ARRAY_TYPE_NAME);
  public static final TypeConstant RAW_VARARGS_TYPE = TypeUtilities.javaTypeNameToChurchType("<VarArgsTypeName>");
  /**
   * Well-known classes that are imported into code definitions by default
   */
  private static final String[] CHURCH_PRIMITIVES_CLASSES = {"church.primitives.Booleans", "church.primitives.Doubles", "church.primitives.Integers", "church.primitives.Objects", "church.primitives.Strings"};
  /**
   * Imported by default into every class whose package name does not start with church.lang;
   * SIMPLE_CLASS_NAME_AMBIGUITY_CONDITION also consults this list.
   */
  private static final String[] CHURCH_LANG_CLASSES = {"church.lang.ByteStream", "church.lang.Error", "church.lang.Collections", "church.lang.Hash", "church.lang.JavaClasses", "church.lang.operators.Arithmetic", "church.lang.operators.Logical", "church.lang.operators.Relational", "church.lang.operators.Streams"};
  /**
   * A simple class name becomes ambiguous only when it is already bound to a different qualified
   * name that is not one of CHURCH_LANG_CLASSES. For example, if Error is bound to
   * church.lang.Error and a later put gives my.pkg.Error, the map ends with my.pkg.Error rather
   * than the sentinel.
   */
  static private final BiPredicate<String, String> SIMPLE_CLASS_NAME_AMBIGUITY_CONDITION = (s1, s2) ->
      s1 != null &&
          !s1.equals(s2) &&
          !Arrays2.contains(CHURCH_LANG_CLASSES, s1); // Knowing that there is an import that causes ambiguity is not useful information.

  /**
   * Maps each primitive name and the two synthetic type names to themselves, and each java.lang
   * simple name to its qualified form. The constructor copies these pairs into the
   * simple-class-name table.
   */
  private static Map<String, String> knownTypes() {
    HashMap knownTypes = new HashMap();
    for (String primitiveName : PRIMITIVE_NAMES) {
      knownTypes.put(primitiveName, primitiveName);
    }
    knownTypes.put(ARRAY_TYPE_NAME, ARRAY_TYPE_NAME);
    knownTypes.put("<VarArgsTypeName>", "<VarArgsTypeName>");
    for (String simpleName : JAVA_LANG_SIMPLE_NAMES) {
      knownTypes.put(simpleName, "java.lang." + simpleName);
    }
    return knownTypes;
  }

  /**
   * True only for the exact sentinel string; null gives false.
   */
  public static boolean isAmbiguous(String qualifier) {
    return AMBIGUOUS_TYPE_NAME.equals(qualifier);
  }

  // Construct types for the chief methods we treat somewhat specially due to the language
  // i.e. the Church translator writes special code for them and does not rely on reflection.
  private static Map<String, Type> languageConstructTypes() {
    Map<String, Type> constructTypes = new HashMap<>();
    // T and U are free type symbols shared by the entries below. Since the last element of a
    // function type is its result, if takes a boolean and two values of type T and yields a T.
    Type t = Types.symbol("T");
    Type u = Types.symbol("U");

    constructTypes.put(ChurchGrammarDelegate.ASSERT_SYMBOL.name, Types.function(t, PrimitiveOperatorTypes.VOID));
    constructTypes.put(ChurchGrammarDelegate.IF_SYMBOL.name, Types.function(PrimitiveOperatorTypes.BOOLEAN, t, t, t));
    constructTypes.put(ChurchGrammarDelegate.IMPORT_SYMBOL.name, Types.function(t, PrimitiveOperatorTypes.VOID));
    constructTypes.put(ChurchGrammarDelegate.TYPE_SYMBOL.name, Types.function(t, u));
    // A sequence's first operand has any type T, and the result takes the type U of the second
    // operand.
    constructTypes.put(ChurchGrammarDelegate.SEQUENCE_SYMBOL.name, Types.function(t, u, u));
    constructTypes.put(ChurchGrammarDelegate.BLOCK_SYMBOL.name, Types.function(t, t));

    // Boolean literals
    constructTypes.put("true", PrimitiveOperatorTypes.BOOLEAN);
    constructTypes.put("false", PrimitiveOperatorTypes.BOOLEAN);

    // Attempt to describe some of the types of things we are defining.
    constructTypes.put(ChurchGrammarDelegate.DEFINE_GENERIC_FUNCTION_SYMBOL.name, Types.function(t, u));
    // Dot takes a value of type T and a function from T, and yields that function's result type U.
    constructTypes.put(ChurchGrammarDelegate.DOT_SYMBOL.name, Types.function(t, Types.function(t, u), u));
    constructTypes.put(ChurchGrammarDelegate.DEFINE_SYMBOL.name, Types.function(t, t, t));

    // These are a special case handled by the parser and compiler
    constructTypes.put(ChurchGrammarDelegate.VISITOR_LITERAL_SYMBOL.name, t);
    return constructTypes;
  }

  /**
   * Synthetic array class, parameterised by T. Its only member is an integer length, recorded both
   * as a field and in nameToType so member type lookups find it.
   */
  private static Class2 getFakeArrayClass() {
    Class2 clazz2 = Class2.create(ARRAY_TYPE_NAME);
    clazz2.type = Types.application(Types.constant(ARRAY_TYPE_NAME), TypeSymbol.get("T"));
    clazz2.fields = new Field2[1];
    clazz2.fields[0] = new Field2(clazz2, "length", PrimitiveOperatorTypes.INTEGER);
    clazz2.nameToType.put("length", PrimitiveOperatorTypes.INTEGER);

    return clazz2;
  }

  /**
   * Synthetic varargs class, parameterised by T, with no members.
   */
  private static Class2 getFakeVarargsClass() {
    Class2 clazz2 = Class2.create("<VarArgsTypeName>");
    clazz2.type = Types.application(Types.constant("<VarArgsTypeName>"), TypeSymbol.get("T"));

    return clazz2;
  }

  /**
   * Synthetic class for the function type constructor ->, with parameter T and result R.
   */
  private static Class2 getFakeFunctionClass() {
    Class2 clazz2 = Class2.create("->");
    clazz2.type = Types.application(Types.constant("->"), Types.symbol("T"), Types.symbol("R"));

    return clazz2;
  }

  /**
   * Placeholder class whose type is just the symbol T; the constructor registers it for the two
   * unknown-type names.
   */
  private static Class2 getFakeClass(String name) {
    Class2 clazz2 = Class2.create(name);
    clazz2.type = Types.symbol("T");

    return clazz2;
  }

  /// ===== Context

  final public String resourcePath;
  final public QualifiedName className;
  final public ClassLoader classLoader;
  final public LineCounter lineCounter;
  /**
   * Created empty by the constructor and registered under className.name; isClassName2 checks
   * nested names against its innerClassNames.
   */
  final public Class2 classCurrentlyBeingDefined;
  /**
   * Import strings in the order they were added; handleImport and
   * addImportAndRegisterSimpleClassNameIfNecessary use it to skip repeats.
   */
  final public List<String> importsList = new ArrayList<String>();
  /**
   * Built with this context; findClassNamesOfMatchingImplementationsOf uses it to test registered
   * implementation types against a requested type.
   */
  final public TypeMatcher typeMatcher = new TypeMatcher(this);
  /**
   * Set by callers; getLocationDescription() uses its origin for messages that have no explicit
   * location.
   */
  public Expression currentExpression;

  /**
   * Names of all generic (abstract) symbols, mapped to the types of the classes that define them.
   */
  private final AmbiguousMap<String, String> unqualifiedAbstractSymbolNameToQualifier = new AmbiguousMap<>(AMBIGUOUS_TYPE_NAME);

  /**
   * Names of all methodSymbols, mapped to the types of the classes that define them.
   */
  private final AmbiguousMap<String, String> unqualifiedSymbolNameToQualifier = new AmbiguousMap<>(AMBIGUOUS_TYPE_NAME);

  /**
   * Class names that can be referred to with imports (and the names of elements in the language package) mapped to their fully qualified name.
   * The qualifier can be AMBIGUOUS_TYPE_NAME.
   */
  private final AmbiguousMap<String, String> simpleClassNameToQualifiedClassName = new AmbiguousMap<>(SIMPLE_CLASS_NAME_AMBIGUITY_CONDITION, AMBIGUOUS_TYPE_NAME);

  /**
   * Map from qualified class name to class info. Can contain partial information.
   */
  private final Map<String, Class2> qualifiedNameToClass = new HashMap<>();

  /**
   * Static method implementations by symbol name, as (type, defining class name) entries.
   */
  private final Map<String, Entry<Type, String>[]> symbolNameToTypeToDefiningClassName = new HashMap<>();

  /**
   * Holds the most recently constructed context; getInstance returns it.
   */
  private static CompilationContext CURRENT_INSTANCE;

  public CompilationContext(String resourcePath, QualifiedName className, ClassLoader classLoader, LineCounter lineCounter) {
    this.resourcePath = resourcePath;
    this.className = className;
    this.classLoader = classLoader;
    this.lineCounter = lineCounter;
    // Set before any table is filled, so getInstance returns this instance from this point on.
    CURRENT_INSTANCE = this;

    // Synthetic classes for arrays, varargs, functions and two unknown-type placeholders, each
    // registered under its own name.
    putNameToClass2(ARRAY_TYPE_NAME, getFakeArrayClass());
    putNameToClass2("<VarArgsTypeName>", getFakeVarargsClass());
    putNameToClass2("->", getFakeFunctionClass());
    putNameToClass2("Unknown Type", getFakeClass("Unknown Type"));
    putNameToClass2("Unknown Type 2", getFakeClass("Unknown Type 2"));

    String name = className.name;
    // Binds the simple name of the class being compiled before the known java.lang names are
    // added. If that simple name is, say, String, the later put of java.lang.String makes String
    // ambiguous.
    registerSimpleClassNameFor(name);
    classCurrentlyBeingDefined = Class2.create(name);
    putNameToClass2(name, classCurrentlyBeingDefined);

    // Each class from TypeUtilities.primitives(true) is keyed by Class.getName, e.g. int.
    for (Class<?> primitive : TypeUtilities.primitives(true)) {
      putNameToClass2(primitive.getName(), Class2.create(primitive));
    }

    // Goes through AmbiguousMap.put, so a known name already bound to a different non-language
    // class becomes ambiguous instead of being overwritten.
    for (Map.Entry<String, String> knownType : knownTypes().entrySet()) {
      simpleClassNameToQualifiedClassName.put(knownType.getKey(), knownType.getValue());
    }

    // These helper classes are imported into every class, including those in church.lang.
    for (String importString : CHURCH_PRIMITIVES_CLASSES) {
      handleImport(importString);
    }

    // The language package does not import its own classes
    if (!className.packageName.startsWith("church.lang")) {
      for (String importString : CHURCH_LANG_CLASSES) {
        handleImport(importString);
      }
    }
  }

  /**
   * Logs an error and returns null when the class loader cannot find the name; getClass2From
   * passes that result on to Class2.create.
   */
  private Class<?> getClass(String qualifiedName) {
    try {
      return classLoader.loadClass(qualifiedName);
    } catch (ClassNotFoundException e) {
      LOG.error("No class or church sources for: " + qualifiedName);
      return null;
    }
  }

  /**
   * Same lookup as getClass, but without logging, for callers that only probe a name.
   */
  public Class<?> getClassNoError(String qualifiedName) {
    try {
      return classLoader.loadClass(qualifiedName);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /**
   * Loads and caches the Class2 on first request. Later lookups, including those from
   * getSymbolType and isGeneric, reuse the same instance and any type bindings put into it.
   */
  public Class2 getClass2From(String qualifiedName) {
    Class2 clazz2 = qualifiedNameToClass.get(qualifiedName);
    if (clazz2 == null) {
      Class<?> clazz = getClass(qualifiedName);
      clazz2 = Class2.create(clazz);
      qualifiedNameToClass.put(qualifiedName, clazz2);
    }
    return clazz2;
  }

  /**
   * Reads only the cache; null when the class has not been registered or loaded.
   */
  public Class2 getClass2(String qualifiedName) {
    return qualifiedNameToClass.get(qualifiedName);
  }

  public Class2 getOrDefaultClass2(String qualifiedName, Class2 default_) {
    return qualifiedNameToClass.getOrDefault(qualifiedName, default_);
  }

  /**
   * The producer runs only for an absent name and its result is cached; a null result is not
   * stored.
   */
  public Class2 getOrProduceClass2(String qualifiedName, Function<String, Class2> producer) {
    return qualifiedNameToClass.computeIfAbsent(qualifiedName, producer);
  }

  public boolean isClassDefined(String qualifiedName) {
    return qualifiedNameToClass.containsKey(qualifiedName);
  }

  /**
   * True if the class is registered here or loadable by the class loader; the loader check caches
   * nothing.
   */
  public boolean isClassNameDefined(String qualifiedName) {
    return isClassDefined(qualifiedName) || canFindClass(qualifiedName);
  }

  /**
   * Re-registering the same instance does nothing; a different instance replaces the old one after
   * a warning.
   */
  public void putNameToClass2(String qualifiedName, Class2 clazz2) {
    Class2 existing = qualifiedNameToClass.get(qualifiedName);
    if (existing == clazz2) {
      // Already recorded
      return;
    }
    if (existing != null) {
      LOG.warn("Duplicate definition of: " + qualifiedName);
    }
    qualifiedNameToClass.put(qualifiedName, clazz2);
  }

  /**
   * Also catches NoClassDefFoundError, which loading can raise when a name differs from the class
   * file only in letter case.
   */
  private boolean canFindClass(String qualifiedName) {
    try {
      classLoader.loadClass(qualifiedName);
      return true;
    }
    catch (ClassNotFoundException ignored) {
      return false;
    }
    catch (NoClassDefFoundError err) {
      LOG.info("Tried to find class with wrong name (different case?): " + qualifiedName);
      return false;
    }
  }

  /**
   * Known types and the class being compiled count as class names only when isForType is set, and
   * for them the class loader is never tried. Any other name counts when the class loader can load
   * it.
   */
  public boolean isClassName(String symbolName, boolean isForType) {
    if (KNOWN_TYPES.containsKey(symbolName)) {
      return isForType;
    }

    if (className.name.equals(symbolName)) {
      return isForType;
    }

    return this.canFindClass(symbolName);
  }

  public boolean isClassName(String symbolName) {
    return isClassName(symbolName, true);
  }

  /**
   * Names nested in the class being compiled, e.g. Foo$Bar while compiling Foo, are checked
   * against its recorded inner class names rather than the class loader.
   */
  public boolean isClassName2(String className) {
    if (className.startsWith(this.className.name + "$")) {
      return classCurrentlyBeingDefined.innerClassNames.contains(className);
    }
    else {
      return isClassName(className);
    }
  }

  /**
   * An unqualified or ambiguous symbol always gives false. Otherwise the qualifier's class is
   * loaded if needed and asked whether the name is generic.
   */
  public boolean isGeneric(Symbol symbol) {
    String qualifier = symbol.getQualifierOrDefault(null);

    boolean isGeneric = false;
    if (qualifier != null && !qualifier.equals(AMBIGUOUS_TYPE_NAME)) {
      isGeneric = getClass2From(qualifier).isGeneric(symbol.name);
    }

    return isGeneric;
  }

  /**
   * Derives the key with Strings.getNestedSimpleName. Under SIMPLE_CLASS_NAME_AMBIGUITY_CONDITION,
   * conflicting qualified names for one key mark it ambiguous.
   */
  public void registerSimpleClassNameFor(String className) {
    String simpleClassName = Strings.getNestedSimpleName(className);

    simpleClassNameToQualifiedClassName.put(simpleClassName, className);
  }

  /**
   * Null when the simple name is unknown or ambiguous.
   */
  public String getQualifiedClassNameFromSimpleClassName(String simpleClassName) {
    return simpleClassNameToQualifiedClassName.get(simpleClassName);
  }

  /**
   * Stores the array returned by Arrays2.add with the new (type, defining class) entry, starting
   * from the empty array for an unseen name.
   */
  private void registerStaticMethod(String symbolNameString, Type type, String definingClassNameString) {
    Entry[] existingMethods = Arrays2.add(symbolNameToTypeToDefiningClassName.getOrDefault(symbolNameString, EMPTY_ENTRY_ARRAY), Entry.entry(type, definingClassNameString));
    symbolNameToTypeToDefiningClassName.put(symbolNameString, existingMethods);
  }

  public void registerStaticMethod(Symbol symbolName, Type type, String definingClassNameString) {
    registerStaticMethod(symbolName.name, type, definingClassNameString);
  }

  /**
   * Null when no implementation has been registered under the name.
   */
  public Entry<Type, String>[] getTypeToDefiningClassNameFrom(String symbolNameString) {
    return symbolNameToTypeToDefiningClassName.get(symbolNameString);
  }

  /**
   * Acts like a static wildcard import. Inner class names become usable by simple name, and each
   * static method is registered with the imported class itself as definer, not the value carried
   * by each entry. Each name in nameToType goes to the abstract or the concrete table, according
   * to isGeneric.
   */
  private void performStaticWildCardImport(Class2 clazz2) {
    String classNameStr = clazz2.name.name;

    for (String innerClassName : clazz2.innerClassNames) {
      registerSimpleClassNameFor(innerClassName);
    }

    Set<? extends Map.Entry<String, ? extends Set<? extends Entry<Type, ?>>>> methodNamesAndTypes = clazz2.staticMethods.entrySet();
    for (Map.Entry<String, ? extends Set<? extends Entry<Type, ?>>> methodNamesAndType : methodNamesAndTypes) {
      String symbol = methodNamesAndType.getKey();
      for (Entry<Type, ?> typeAndDefiningClassName : methodNamesAndType.getValue()) {
        registerStaticMethod(symbol, typeAndDefiningClassName.key, classNameStr);
      }
    }

    for (String methodName : clazz2.nameToType.keySet()) {
      putSymbolNameToQualifier(clazz2.isGeneric(methodName), methodName, classNameStr);
    }
  }

  private void addImportAndRegisterSimpleClassName(String importStr) {
    importsList.add(importStr);
    registerSimpleClassNameFor(importStr);
  }

  /**
   * Unlike handleImport, this neither loads the class nor registers its static members.
   */
  public void addImportAndRegisterSimpleClassNameIfNecessary(String importString) {
    if (!importsList.contains(importString)) {
      addImportAndRegisterSimpleClassName(importString);
    }
  }

  /**
   * A repeated import is logged and skipped, so one import string never registers its static
   * members twice.
   */
  public void handleImport(String importString) {

    if (importsList.contains(importString)) {
      LOG.warn(getLocationDescription() + ": " + "Ignoring redundant import: " + importString);
      return;
    }

    addImportAndRegisterSimpleClassName(importString);

    Class2 importedClass2 = getClass2From(importString);
    performStaticWildCardImport(importedClass2);
  }

  /**
   * Requires a qualified symbol, checked only by assert. Returns null for a qualifier with no
   * cached class, without loading it.
   */
  public Class2 getDefiningClassFromSymbol(Symbol symbol) {
    String qualifier = symbol.getQualifierOrDefault(null);
    assert qualifier != null;
    return qualifiedNameToClass.get(qualifier);
  }

  /**
   * The defining class must already be cached, since getDefiningClassFromSymbol does not load it.
   */
  public void putTypeBinding(Symbol symbol, Type type) {
    Class2 definitionInfo = getDefiningClassFromSymbol(symbol);
    definitionInfo.putNameToType(symbol.name, type);
  }

  /**
   * A qualified, non-ambiguous symbol is looked up in its class's nameToType. Otherwise the
   * built-in construct types come first, and then, only when allowUnqualified is set, the unique
   * class that defines the name as an abstract or concrete method. E.g. an unqualified if resolves
   * from LANGUAGE_CONSTRUCT_TYPES with no class lookup.
   */
  private Type getSymbolType(Symbol symbol, boolean allowUnqualified) {

    String definingClassNameStr = symbol.getQualifierOrDefault(null);

    if (definingClassNameStr == null || definingClassNameStr.equals(AMBIGUOUS_TYPE_NAME)) { // When we use our own types we will not provide a defining class for this symbol.

      Type symbolType = LANGUAGE_CONSTRUCT_TYPES.get(symbol.name); // These are fixed set of functions, so we can always give a local answer
      if (symbolType != null) {
        return symbolType;
      }

      if (!allowUnqualified) {
        return null;
      }

      definingClassNameStr = getDefiningClassNameForMethodOrAbstractMethod(symbol.name); // Only defer to globals when we must
      if (definingClassNameStr == null || definingClassNameStr.equals(AMBIGUOUS_TYPE_NAME)) {
        LOG.warn("Can't find type of unqualified symbol, even after checking globals: " + symbol);
        return null;
      }
    }

    return getClass2From(definingClassNameStr).nameToType.get(symbol.name);
  }

  /**
   * Never falls back to the unqualified-name tables.
   */
  public Type getSymbolType(Symbol symbol) {
    return getSymbolType(symbol, false);
  }

  /**
   * Abstract definitions take precedence over concrete ones. If the abstract entry is ambiguous
   * its get returns null, so the lookup falls through to the concrete table.
   */
  public String getDefiningClassNameForMethodOrAbstractMethod(String nameString) {
    String definingClassName = unqualifiedAbstractSymbolNameToQualifier.get(nameString);
    if (definingClassName != null) {
      return definingClassName;
    }

    return unqualifiedSymbolNameToQualifier.get(nameString);
  }

  /**
   * Checks class names, then abstract methods, then concrete methods; the first table that holds
   * an unambiguous entry wins.
   */
  public String getDefiningClassNameForSymbol(String nameString) {
    String className = simpleClassNameToQualifiedClassName.get(nameString);
    if (className != null) {
      return className;
    }

    className = unqualifiedAbstractSymbolNameToQualifier.get(nameString);
    if (className != null) {
      return className;
    }

    className = unqualifiedSymbolNameToQualifier.get(nameString);
    if (className != null) {
      return className;
    }

    return null;
  }

  /**
   * Should only be used over putSimpleNameToQualifier when the both the prior type binding and the new type binding should have the same type.
   */
  public void putSymbolNameToQualifierReplacingPrevious(boolean isAbstractMethod, String nameString, String definingClassNameString) {
    // rawPut overwrites even the ambiguity sentinel, so an ambiguous name becomes resolvable
    // again.
    if (isAbstractMethod) {
      unqualifiedAbstractSymbolNameToQualifier.rawPut(nameString, definingClassNameString);
    }
    else {
      unqualifiedSymbolNameToQualifier.rawPut(nameString, definingClassNameString);
    }
  }

  /**
   * A second, different class for the name marks it ambiguous, and every later put for it is
   * ignored.
   */
  public void putSimpleNameToQualifier(String nameString, String definingClassNameString) {
    unqualifiedSymbolNameToQualifier.put(nameString, definingClassNameString);
  }

  private void putSymbolNameToQualifier(boolean isAbstractMethod, String nameString, String definingClassNameString) {
    if (isAbstractMethod) {
      unqualifiedAbstractSymbolNameToQualifier.put(nameString, definingClassNameString);
    }
    else {
      putSimpleNameToQualifier(nameString, definingClassNameString);
    }
  }

  /**
   * Gives callers direct access to the table for one kind of name.
   */
  public AmbiguousMap<String, String> simpleNameToQualifiedName(SymbolKind symbolKind) {
    switch (symbolKind) {
      case TYPE:
        return simpleClassNameToQualifiedClassName;
      case ABSTRACT_METHOD:
        return unqualifiedAbstractSymbolNameToQualifier;
      case METHOD:
        return unqualifiedSymbolNameToQualifier;
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString() {
    return "CompilationContext<" + className + ">";
  }

  /**
   * Returns the simple name only when it resolves back to this class, either exactly or as a
   * suffix once the first $ is read as a dot. E.g. Outer.Inner is shortened when the simple name
   * maps to p.Outer$Inner, which reads as p.Outer.Inner; otherwise the given name is returned
   * unchanged.
   */
  private String getSimpleClassNameIfUnique(String qualifiedClassName) {
    String simpleClassName = Strings.getSimpleName(qualifiedClassName);
    String checkName = getQualifiedClassNameFromSimpleClassName(simpleClassName);
    if (checkName != null && (checkName.equals(qualifiedClassName) || Strings.replaceFirstDollarWithDot(checkName).endsWith("." + qualifiedClassName))) {
      return simpleClassName;
    }
    else {
      return qualifiedClassName;
    }
  }

  /**
   * Nested names are shortened in two steps. The outer class is shortened first, then the dotted
   * outer.inner form is shortened again if its simple name also resolves uniquely.
   */
  public String getSimplestUnambiguousClassName(String qualifiedClassName) {

    int dollarIndex = qualifiedClassName.indexOf('$');
    if (dollarIndex == -1) {
      return getSimpleClassNameIfUnique(qualifiedClassName);
    }

    String mainClassName = qualifiedClassName.substring(0, dollarIndex);
    String nestedClassName = qualifiedClassName.substring(dollarIndex + 1);
    return getSimpleClassNameIfUnique(getSimpleClassNameIfUnique(mainClassName) + "." + nestedClassName);
  }

  /**
   * Class names inside the type are printed through getSimplestUnambiguousClassName.
   */
  public String typeToString(Type type, boolean asApplication) {
    TypeUtilities.TypeToStringer stringer = new TypeUtilities.TypeToStringer(this::getSimplestUnambiguousClassName, this);
    return stringer.typeToString(type, asApplication);
  }

  public String typeToString(Type type) {
    return typeToString(type, false);
  }

  /**
   * Keeps the registered implementations whose type typeMatcher.matches2 accepts for the requested
   * type. Each is keyed by a generic function built from the implementation's own type and the
   * requested symbol.
   */
  private Map<GenericFunction, String> findClassNamesOfMatchingImplementationsOf(GenericFunction genericFunctionName) {

    Entry<Type, String>[] typeToDefiningClassName = this.symbolNameToTypeToDefiningClassName.get(genericFunctionName.symbol.name);

    if (typeToDefiningClassName != null) {
      return Arrays.stream(typeToDefiningClassName)
          .filter(definingClassMapping -> typeMatcher.matches2(definingClassMapping.key, genericFunctionName.type))
          .collect(Collectors.toMap(definingClassMapping -> GenericFunction.create(definingClassMapping.key, genericFunctionName.symbol), definingClassMapping -> definingClassMapping.value));
    }

    return Collections.emptyMap();
  }

  /**
   * Look up the unique class definition containing a static implementation if it exists.
   */
  public String findClassNameOfMatchingImplementationOf(GenericFunction genericFunctionName) {

    // Only a single match yields a class name; none or several give null, and several also log a
    // warning.
    Map<GenericFunction, String> matchingFunctions = findClassNamesOfMatchingImplementationsOf(genericFunctionName);

    if (matchingFunctions.size() == 1) {
      Map.Entry<GenericFunction, String> functionAndClass = matchingFunctions.entrySet().iterator().next();

      GenericFunction matchingFunctionGenericName = functionAndClass.getKey();
      if (!genericFunctionName.symbol.equals(matchingFunctionGenericName.symbol)) {
        LOG.warn("Symbol qualifiers ignored in comparing: " + matchingFunctionGenericName.symbol + " and " + genericFunctionName.symbol);
      }

      return functionAndClass.getValue();
    }
    else {
      if (matchingFunctions.size() > 1) {
        LOG.warn("Multiple matches for: " + genericFunctionName);
      }

      return null;
    }
  }

  /**
   * Returns the last constructed context. Before any context has been constructed, it logs an
   * error and throws UnsupportedOperationException.
   */
  public static CompilationContext getInstance() {

    if (CURRENT_INSTANCE != null) {
      return CURRENT_INSTANCE;
    }
    else {

      LOG.error("Implementation error -- multi-threaded access to compiler? ");
      throw new UnsupportedOperationException();
    }
  }

  private Type getConstructorExpressionType(Expression constructorExpression) {

    // A symbol that already carries a type answers directly. Otherwise the head of the application
    // is taken as the constructor symbol.
    if (constructorExpression instanceof Symbol && constructorExpression.type != null) {
      return constructorExpression.type;
    }

    // We need to attempt to find the symbolName.
    Symbol symbolName = (Symbol) Expressions.getFun(constructorExpression);
    // Passing true lets an unqualified constructor name resolve through the unqualified-name
    // tables.
    Type functionTypeInfo = getSymbolType(symbolName, true);
    if (functionTypeInfo == null) {
      String message = "Unknown type for constructor: " + symbolName.name;
      error(LOG, constructorExpression, message);
      return UNKNOWN_TYPE;
    }

    // So, obviously the type of the constructor will be its result.
    List<Type> constructorFunctionType = Types.functionToList(functionTypeInfo);
    return constructorFunctionType.get(constructorFunctionType.size() - 1);
  }

  /**
   * Null when the constructor type's raw name has no cached class.
   */
  public Class2 getClassContext(Expression constructorExpression) {
    Type constructorType = getConstructorExpressionType(constructorExpression);
    String rawTypeNameStr = TypeUtilities.getRawTypeName(constructorType);

    return getOrDefaultClass2(rawTypeNameStr, null);
  }

  /**
   * @param origin Origin to describe.
   *
   * @return Description of the location
   */
  public String getLocationDescription(Interval origin) {
    return Diagnostics.getLocationDescription(resourcePath, lineCounter, origin);
  }

  /**
   * @return Description of the location of this.currentExpression.origin
   */
  public String getLocationDescription() {
    // Falls back to Expression.UNKNOWN_ORIGIN when no expression is current.
    return getLocationDescription(this.currentExpression == null ? Expression.UNKNOWN_ORIGIN : this.currentExpression.origin);
  }

  private String annotate(Interval origin, String message) {
    String location = getLocationDescription(origin);
    return location + ": " + message;
  }

  private void showDiagnosticArt(Expression expression) {
    // Show the source with tildes under the location of the expression
    Interval origin = Expressions.getOrigin(expression);
    // Gives a tilde for each source position inside the origin and a space for the others.
    IntFunction<Character> charMetric = position -> origin.contains(position) ? '~' : ' ';
    Diagnostics.showLocationDiagnosticArt(resourcePath, origin, charMetric);
  }

  /**
   * Logs the message prefixed with its source location, then shows the source with the expression
   * underlined.
   */
  private void postDiagnostic(Consumer<String> logFunction, Expression expression, String message) {
    logFunction.accept(annotate(Expressions.getOrigin(expression), message));
    showDiagnosticArt(expression);
  }

  public void info(Logger log, Expression expression, String message) {
    postDiagnostic(log::info, expression, message);
  }

  public void warn(Logger log, Expression expression, String message) {
    postDiagnostic(log::warn, expression, message);
  }

  public void error(Logger log, Expression expression, String message) {
    postDiagnostic(log::error, expression, message);
  }
}
