/*
 * Pairs the matched characters with the pattern that matched them, and toString prints them as
 * {type: characters}.
 */
package church.compiler.regex;

public class Token {

    public final Pattern type;

    public final CharSequence characters;

    public Token(Pattern type, CharSequence characters) {
        this.type = type;
        this.characters = characters;
    }

    @Override
    public String toString() {
        return "{" + type + ": " + characters + "}";
    }

}
