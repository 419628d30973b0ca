package church.compiler.io;

public class PrettyPrinter {

    /**
     * Set when a line break is owed; nl emits it only before the next visible character, so a
     * trailing break is dropped.
     */
    private boolean pendingIndent;

    private void nl(StringBuilder builder, int indent) {
        if (!pendingIndent) {
            return;
        }
        builder.append('\n');
        for (int i = 0; i < 4 * indent; i++) {
            builder.append(' ');
        }
        pendingIndent = false;
    }

    /**
     * Indents four spaces per brace level; a brace right after ']' stays inline. Quoted literals
     * are copied as they are, escapes included.
     */
    private String format0(CharSequence text) {
        int squareBracket = 0; // 0 -> false, 1 -> true
        // One entry per open brace, recording whether it indented; holds up to 1000 nested levels.
        boolean[] newBlock = new boolean[1000];
        int blockIndex = 0;
        int indent = 0;
        char quote = 0; // the quote of the string or char literal being copied as it is, or 0
        StringBuilder builder = new StringBuilder();
        pendingIndent = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                // Copies the backslash and the escaped character together, so an escaped quote
                // does not end the literal.
                if (c == '\\') {
                    builder.append(c);
                    c = text.charAt(++i);
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                nl(builder, indent);
                quote = c;
            } else if (c == '{') {
                if (squareBracket == 0) {
                    nl(builder, indent);
                    indent++;
                    pendingIndent = true;
                    newBlock[blockIndex] = true;
                } else {
                    newBlock[blockIndex] = false;
                    nl(builder, indent);
                }
                blockIndex++;
            } else if (c == '}') {
                if (blockIndex == 0) {
                    System.err.println("Implementation error");
                } else {
                    blockIndex--;
                }
                if (newBlock[blockIndex]) {
                    indent--;
                    nl(builder, indent);
                    pendingIndent = true;
                }
                squareBracket = 0;
            } else if (c == ')') {
                squareBracket = 0;
            } else if (c == ']') {
                squareBracket = 1;
            } else if (c == ';') {
                squareBracket = 0;
                pendingIndent = true;
            } else if (c == ',') {
                // A comma cancels a pending break, so "}," or ";," stays on one line.
                pendingIndent = false;
            } else if (c != '\n') {
                nl(builder, indent);
            }
            builder.append(c);
        }

        return builder.toString();
    }

    public static String format(CharSequence text) {
        return new PrettyPrinter().format0(text);
    }
}
