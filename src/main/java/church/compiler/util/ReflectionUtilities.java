/*
 * Tests modifier bits on reflected members and classes by masking the int from getModifiers with
 * java.lang.reflect.Modifier constants.
 */
package church.compiler.util;

import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

public class ReflectionUtilities {
    /**
     * True only when every bit of modifier is set in x, so a combined mask such as PUBLIC|STATIC
     * needs both bits.
     */
    public static boolean is(int x, int modifier) {return (x & modifier) == modifier;}

    private static boolean is(Member member, int modifier) {
        return is(member.getModifiers(), modifier);
    }

    public static boolean isStatic(Member member) {return is(member, Modifier.STATIC);}
    public static boolean isPublic(Member member) {return is(member, Modifier.PUBLIC);}
    public static boolean isAbstract(Member member) {return is(member, Modifier.ABSTRACT);}
    public static boolean is(Class c, int modifier) {return is(c.getModifiers(), modifier);}
    public static boolean isStatic(Class c) {return is(c, Modifier.STATIC);}
    public static boolean isPublic(Class c) {return is(c, Modifier.PUBLIC);}
}
