/*
 * Rewrites lambdas whose parameter is a constructor pattern, such as (Maybe.Some x), into lambdas
 * over one synthesised variable whose body reads the pattern's variables as fields of that
 * variable. rewritePatternMatchingExpressions copies the tree with a visitor that numbers nested
 * pattern lambdas by depth and tracks whether it is directly inside a Many. Each rewritten lambda
 * goes to replaceFormalParameterExpressionsWithFieldReferences, which looks up the constructor's
 * class in the context and builds the substitution through getVarToExpressionMap.
 */
package church.compiler.gen;

import church.compiler.expr.Application;
import church.compiler.expr.Expression;
import church.compiler.expr.ExpressionMatcher;
import church.compiler.expr.Expressions;
import church.compiler.expr.Lambda;
import church.compiler.expr.Many;
import church.compiler.expr.Symbol;
import church.compiler.parser.ChurchGrammarDelegate;
import church.compiler.reflect.Class2;
import church.compiler.reflect.Field2;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
Example:
m/(Maybe.Some x) def <= EXP1
==>
m/(Maybe.Some x)
def <=
 EXP1
where x is a free variable
==>
m/(Maybe.Some) => {[_] |-> (. Dot (: m Maybe.Some) x)}
def <=
 EXP1
 */
public class PatternMatchingRewriter {

    private final static Logger LOG = LogManager.getLogger(PatternMatchingRewriter.class);

    private final CompilationContext context;

    public PatternMatchingRewriter(CompilationContext context){
        this.context = context;
    }

    /**
     * Maps each pattern argument name to a Dot application on m and the field at the same
     * position; e.g. pattern (C a b) with fields p, q gives a ↦ (Dot m p) and b ↦ (Dot m q). Each
     * argument must be a Symbol, or the cast fails.
     */
    private Map<String,Expression> getVarToExpressionMap(Expression con0App, Symbol m, Field2[] fields){
        Expression[] con0Args = Expressions.getArgs(Expressions.applicationToArray(con0App));
        if(fields.length != con0Args.length){
            context.error(LOG, con0App, "wrong number of arguments in function definition");
        }
        Map<String,Expression> varToExpressionMap = new HashMap<>();
        // Stops at the shorter length, so a count mismatch, already reported, cannot index past
        // either array.
        for(int i = 0 ; i < Math.min(fields.length, con0Args.length) ; i++){
            varToExpressionMap.put(((Symbol)con0Args[i]).name,
                    Expressions.application(ChurchGrammarDelegate.DOT_SYMBOL, m, Symbol.get(fields[i].name)));
        }
        return varToExpressionMap;
    }

    private Lambda replaceFormalParameterExpressionsWithFieldReferences(String m, Lambda function){
        Class2 con0Class = context.getClassContext(function.var);
        Symbol mSymbol = new Symbol(con0Class.type, m);
        Field2[] fields = con0Class.fields;
        Map<String,Expression> varToExpressionMap = getVarToExpressionMap(function.var, mSymbol, fields);
        return new Lambda(mSymbol, function.exp.accept(new Expressions.Substitute(varToExpressionMap){
            @Override
            public Expression of(Application application){
                // For a Dot application only its first captured sub-expression is substituted and
                // the rest is kept, so symbols elsewhere in that application are left unchanged.
                List<Expression> matches = ExpressionMatcher.match0(ExpressionMatcher.DOT_EXP_SYMBOL, application);
                if(!matches.isEmpty()){
                    Expression dotExp = matches.get(0);
                    return Expressions.substitute2(application, dotExp, of(dotExp));
                }
                return super.of(application);
            }
        }));
    }

    public Expression rewritePatternMatchingExpressions(Expression expression){
        // Generic function definitions of this shape are returned as they are, without rewriting.
        if(!ExpressionMatcher.match0(ExpressionMatcher.GENERIC_FUNCTION_DEFINITION3, expression).isEmpty()){
            return expression;
        }
        return expression.accept(new Expressions.Copy(){

            // Depth of enclosing pattern lambdas; the name is taken after returning from the body,
            // so an outer pattern gets $0 and one nested in its body gets $1.
            int synthesizedVarNo = 0;
            boolean subMLambda = false;

            private String getSynthesisedVarName(int n){
                return "$" + n;
            }

            private String getSynthesisedVarName(){
                return getSynthesisedVarName(synthesizedVarNo);
            }

            @Override
            public Expression of(Application application){
                boolean wasSubMLambda = subMLambda;
                // Any application clears the flag for its subtree, so only lambdas directly under
                // a Many, not inside an application there, are left unrewritten.
                subMLambda = false;
                Expression application0 = super.of(application);
                subMLambda = wasSubMLambda;
                return application0;
            }

            @Override
            public Expression of(Lambda lambda){
                Expression expression;
                if(lambda.var instanceof Application){
                    synthesizedVarNo++;
                    expression = super.of(lambda);
                    synthesizedVarNo--;
                    // Lambdas directly inside a Many keep their pattern parameter.
                    if(!subMLambda){
                        expression = replaceFormalParameterExpressionsWithFieldReferences(getSynthesisedVarName(), (Lambda)expression);
                    }
                } else{
                    expression = super.of(lambda);
                }
                return expression;
            }

            @Override
            public Expression of(Many many){
                boolean wasSubMLambda = subMLambda;
                subMLambda = true;
                Expression expression = super.of(many);
                subMLambda = wasSubMLambda;
                return expression;
            }

        });
    }

}
