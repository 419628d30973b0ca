/*
 * Fills a Class2 with the names and types the compiler can see in a loaded Java class, using
 * reflection. initialise registers one constructor under the Church name for 'new', plus the
 * public static fields that the class itself introduces. Every static method goes through
 * registerMethod. For method names that are not overloaded, it adds either a name-to-type and
 * arity entry or, when the return type is a synthetic interface, a factory entry. Public nested
 * classes are recorded by name, and the single abstract method of each nested synthetic interface
 * is registered as an abstract type. Constructors and overloaded names it cannot represent are
 * logged as warnings.
 */
package church.compiler.gen;

import church.compiler.reflect.Class2;
import church.compiler.reflect.Method2;
import church.compiler.type.Type;
import church.compiler.type.TypeSymbol;
import church.compiler.util.CollectionUtilities;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;
import church.compiler.util.ReflectionUtilities;
import church.compiler.util.Strings;
import church.compiler.util.TypeUtilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static church.compiler.util.ReflectionUtilities.isAbstract;
import static church.compiler.util.ReflectionUtilities.isPublic;
import static church.compiler.util.ReflectionUtilities.isStatic;

public class ReflectionSupport{

    private static final Logger LOG = LogManager.getLogger(ReflectionSupport.class);

    /**
     * 'new' is not in NameConverter's operator table, so this is 'new' itself.
     */
    private static final String NEW = NameConverter.toChurchName("new");

    /**
     * getField sees only public fields, including inherited ones, so a field counts as defining
     * unless a public field of the same name is reachable from the superclass. With assertions
     * enabled, that case raises AssertionError instead of returning false.
     */
    private static boolean isDefiningField(Field field){
        try{
            Class<?> superClass = field.getDeclaringClass().getSuperclass();
            if(superClass == null){
                return true;
            }
            superClass.getField(field.getName());
            assert false;
            return false;
        } catch(NoSuchFieldException e){
            return true;
        }
    }

    private static boolean isDefiningMethod(Class<?> class_, Method method){
        // A method inherited from a superclass reports that superclass as its declaring class and
        // so does not count.
        return method.getDeclaringClass() == class_;
    }

    private static boolean isSyntheticInterface(Class<?> aClass){
        // Needs all three conditions: a static nested interface whose simple name starts with
        // NameConverter's '$' prefix.
        return aClass.isInterface() && isStatic(aClass) && NameConverter.isSyntheticInterface(aClass.getSimpleName());
    }

    private static TypeSymbol[] getTypeParameters(Method method){
        return Arrays.stream(method.getTypeParameters()).
                map(typeVariable -> TypeSymbol.get(typeVariable.getName())).
                toArray(TypeSymbol[]::new);
    }

    public static Method2 getMethod2(Method method){
        TypeSymbol[] typeParameters = getTypeParameters(method);
        Class2 class2 = Class2.create(method.getDeclaringClass().getName());
        return new Method2(class2, typeParameters, method.getName(), TypeUtilities.getType(method));
    }

    public static void initialise(Class2 aClass, Class<?> javaClass){

        Constructor<?>[] constructors = javaClass.getConstructors();
        List<Constructor<?>> useless = new ArrayList<>();
        for(Constructor<?> constructor: constructors){
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            // A class with one constructor keeps it whatever its parameters; otherwise only the
            // no-argument one is kept. E.g. constructors () and (int) register () and log a
            // warning about (int), so at most one constructor is ever stored under NEW.
            if(constructors.length == 1 || (Arrays.equals(new Class<?>[0], parameterTypes))){
                Type type = TypeUtilities.getType(constructor);
                aClass.putNameToType0(NEW, type);
            } else {
                useless.add(constructor);
            }
        }
        if(!useless.isEmpty()){
            Function<Constructor<?>, String> f = constructor -> Strings.toString(constructor.getParameterTypes(),
                    Class::getSimpleName, "[", "]");
            LOG.warn(CompilationContext.getInstance().getLocationDescription() + ": " +
                    "Ignoring constructors: " + Strings.toString(useless, f, "{", "}"));
        }

        for(Field field: javaClass.getDeclaredFields()){
            if(isPublic(field) && isDefiningField(field) && isStatic(field)){
                aClass.putNameToType0(field.getName(), TypeUtilities.getType(field));
            }
        }

        // getMethods also returns public methods inherited from superclasses, so inherited static
        // ones are considered too.
        Method[] methods = Arrays.stream(javaClass.getMethods()).
                filter(ReflectionUtilities::isStatic).
                toArray(Method[]::new);
        Map<String, List<Method>> methodMap = CollectionUtilities.inverse(methods, Method::getName);
        // A name is unique when exactly one static method has it; e.g. two static valueOf methods
        // put valueOf in overloadedMethods and keep it out of this list.
        List<Method> uniqueMethods = Arrays.stream(methods).
                filter(method -> methodMap.get(method.getName()).size() == 1).
                collect(Collectors.toList());
        String[] overloadedMethods = methodMap.entrySet().stream().
                filter(entry -> entry.getValue().size() > 1).
                map(Map.Entry::getKey).
                toArray(String[]::new);
        if(overloadedMethods.length > 0){
            LOG.warn(CompilationContext.getInstance().getLocationDescription() + ": " +
                    "Ignoring overloaded methods: " + Arrays.toString(overloadedMethods));
        }

        if(javaClass.equals(BigDecimal.class)){
            try{
                //valueOf is overloaded, so the double version is added explicitly
                uniqueMethods.add(BigDecimal.class.getDeclaredMethod("valueOf", double.class));
            } catch(NoSuchMethodException e){
                throw new RuntimeException(e);
            }
        }

        // All static methods, overloaded ones included, are registered here; only the unique ones
        // below also get a plain name-to-type entry.
        for(Method method: methods){
            String name = method.getName();
            Type type = TypeUtilities.getType(method);
            aClass.registerMethod(NameConverter.toChurchName(name), type,
                    new Method2(aClass, getTypeParameters(method), name, type));
        }

        for(Method method: uniqueMethods){
            String name = method.getName();
            Type type = TypeUtilities.getType(method);
            String churchName = NameConverter.toChurchName(name);
            Class<?> returnType = method.getReturnType();
            int arity = method.getParameterCount();
            // A method returning a synthetic interface becomes a factory instead of a named value
            // with an arity.
            if(isSyntheticInterface(returnType)){
                TypeSymbol[] typeParameters = getTypeParameters(method);
                aClass.methodFactories.add(new Method2(aClass, typeParameters, method.getName(),
                        TypeUtilities.getType(method)));
            } else{
                aClass.putNameToType0(churchName, type);
                aClass.putMethodArity(churchName, arity);
            }
        }

        for(Class<?> innerClass: javaClass.getDeclaredClasses()){
            if(isPublic(innerClass)){
                if(isSyntheticInterface(innerClass)){
                    registerMethodFromSAM(innerClass, aClass);
                }
                // Every public nested class is recorded, whether or not it is a synthetic
                // interface.
                aClass.innerClassNames.add(innerClass.getName());
            }
        }

    }

    private static Method[] getDeclaredMethod(Class<?> class_, Predicate<Method> predicate){
        return Arrays.stream(class_.getDeclaredMethods()).
                filter(predicate).
                toArray(Method[]::new);
    }

    public static Method[] getDeclaredMethod(Class<?> class_, String methodName){
        // Excludes compiler-generated synthetic methods such as bridges, so only source-level
        // methods with that name are returned.
        return getDeclaredMethod(class_, method -> method.getName().equals(methodName) && !method.isSynthetic());
    }

    public static Method getSAM(Class<?> aClass){
        // Returns the method only when exactly one public instance method is abstract; none or
        // several give null.
        Method[] methods = Arrays.stream(aClass.getMethods()).
                filter(method -> !isStatic(method) && isAbstract(method)).
                toArray(Method[]::new);
        if(methods.length == 1){
            return methods[0];
        }
        return null;
    }

    private static void registerMethodFromSAM(Class<?> samClass, Class2 aClass){
        Method method = getSAM(samClass);
        if(method != null){
            aClass.putNameToAbstractType(NameConverter.toChurchName(method.getName()), TypeUtilities.getType(method));
        } else{
            // A nested interface without a single abstract method is skipped with a warning.
            LOG.warn("Ignoring: " + samClass);
        }
    }

}
