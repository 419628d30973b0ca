/*
 * Declares the operations a code generator supplies to emit target code for each language
 * construct. These cover literals, array access, symbols, assertions, conditionals, function
 * applications, lambdas and visitors, type, function and variable definitions, blocks and
 * statements. Some methods write output directly, while others return code fragments as strings,
 * such as comments, class and method literals, invocations and static variable names.
 */
package church.compiler.gen;

import church.compiler.expr.Expression;
import church.compiler.expr.Symbol;
import church.compiler.reflect.Class2;
import church.compiler.reflect.Method2;
import church.compiler.type.Type;

/** Interface for writing target code. */
public interface Encoder {

    String getCommentString(String value);

    void writeInterface(Symbol name, Type[] typeParameters, Type type);

    void writeLiteral(Expression literalNode);

    void writeArrayLiteral(Expression arrayLiteralNode);

    void writeArrayGet(Expression array, Expression atIndex);

    Method2[] getMethods(Type definingType);

    String getClassFactoryLiteral(Type classConstant);

    String getStaticMethodLiteral(String definingClassNameString, Symbol nameSymbol);

    String getStaticMethodInvocation(Method2 method, String[] arguments);

    void writeSymbol(Symbol nameSymbol);

    /**
     * Receives a JavaEncoder explicitly as well as being called on an Encoder.
     */
    void writeAssertion(JavaEncoder encoder, Expression arg);

    void writeIf(Expression predicate, Expression ifTrue, Expression ifFalse, boolean noSemicolon, boolean returnValue);

    boolean isInlined(GenericFunction genericFunctionName);

    void writeUnaryFunctionApplication(GenericFunction genericFunctionName, Expression[] arguments);

    void writeBinaryFunctionApplication(GenericFunction genericFunctionName, Expression[] arguments);

    void writeFunctionApplication(Expression[] arguments);

    void writeTypeDefinition(Class2 classContext);

    /**
     * Write a Church lambda as a Java visitor.
     */
    void writeVisitor(Expression visitorLiteral);

    void writeVisitorLiteralGet(Symbol funSymbol, Expression expression);

    void writeLambda(Expression[] argSymbolExpressions, Expression bodyExpression);

    void writeFunctionDefinition(Symbol nameSymbol, Expression definitionExpression, boolean isInStaticContext, boolean topLevelInClass, Type compileTimeType);

    String staticVarName(int count);

    void writeVariableDeclaration(Symbol nameSymbol, Expression definitionExpression);

    void writeStaticVariable(Type constantType, String varName, String definingExpressionString);

    void writeBlock(Expression expression);

    void writeStatement(Expression expression);
}
