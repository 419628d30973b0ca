/*
 * Renders source files and directories under a root directory as static HTML pages. For a file,
 * docFile lexes the text with the lexer chosen by its extension and walks the tokens one at a
 * time. It wraps strings, numbers, keywords and comments in styled spans and turns the dotted name
 * after the import keyword into a relative link, then writes the page beside the source. For a
 * directory, docDirectory writes an index page listing the .church files and subdirectories below
 * it, recursing through writeTree. The import state in inImport and importStringBuilder is shared
 * across tokens and reset by completeImport, and churchDoc drives both kinds of page in the order
 * given.
 */
package church.compiler.gen;

import church.compiler.io.Files;
import church.compiler.io.Resource;
import church.compiler.parser.ChurchGrammarDelegate;
import church.compiler.parser.GrammarData;
import church.compiler.regex.Patterns;
import church.compiler.regex.Token;
import church.compiler.util.Logger;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static church.compiler.io.Files.relativePath;
import static church.compiler.io.Files.writeFile;
import static church.compiler.io.Resources.toResource;
import static church.compiler.regex.Patterns.JAVA_STRING;
import static church.compiler.regex.Patterns.NUMBER;
import static church.compiler.regex.Patterns.WHITE_SPACE_NEWLINE_OR_COMMENTS;
import static church.compiler.regex.Patterns.read;
import static church.compiler.util.LogManager.getLogger;
import static church.compiler.util.Strings.getExtension;
import static church.compiler.util.Strings.removeExtensionIfPresent;

public class ToHtml {

    private static final Logger LOG = getLogger(ToHtml.class);

    /**
     * Name of the per-directory page: docDirectory writes it, and file pages and tree entries link
     * to it, so all three must agree.
     */
    private static final String PACKAGE_FILE_NAME = "index.html";

    /**
     * If true the .java implementation of .church classes is
     * listed as a member of its package (alongside the corresponding .church file).
     */
    private static final boolean SHOW_JAVA_FILES_AS_PART_OF_CHURCH_PACKAGES = false;

    /**
     * Prefix used by a package page's up link to reach the parent directory's index page.
     */
    private static final String UP = "../";

    /**
     * Base that relativePath measures from, and where makeURLRelative checks whether an imported
     * name has a .church source.
     */
    private final File rootDir;

    /**
     * Set when the import keyword is read and cleared by completeImport; while set, tokens are
     * collected rather than written.
     */
    private boolean inImport = false;
    /**
     * Holds the tokens of an import name, such as a, ., b, . and C for a.b.C. They stay here until
     * a semicolon, a newline or the end of the text ends the import.
     */
    private StringBuilder importStringBuilder = new StringBuilder();

    // source text shown as it is, not read as markup
    private static String escape(String text) {
        // The ampersand is replaced first so the entities added for "<" are not escaped a second
        // time.
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }

    /**
     * Wraps text in a span whose class matches a rule written by addStyle, such as keyword or
     * string; the text is not escaped here, so callers escape first where needed.
     */
    private static String tag(String text, String type) {
        return "<span class=\"" + type + "\">" + text + "</span>";
    }

    /**
     * The target name is inserted as given, so callers pass it already wrapped in quotes.
     */
    private static String anchor(String targetName, String text) {
        return "<a name=" + targetName + ">" + text + "</a>";
    }

    /**
     * The target is inserted as given; makeURLRelative and docFile supply it already quoted.
     */
    private static String link(String targetName, String linkText) {
        return "<a href=" + targetName + ">" + linkText + "</a>";
    }

    private static String listItem(String content) {
        return "<li>" + content + "</li>\n";
    }

    private static String quote(String string) {
        return '"' + string + '"';
    }

    private static String origin(String origin) {
        return origin;
    }

    private static String embrace(String origin) {
        return "[" + origin + "]" + "\n\n";
    }

    /**
     * Produces a bracketed link followed by a blank line. For example, fileLink("index.html",
     * "package") gives [<a href=index.html>package</a>] and two newlines, with the href left
     * unquoted.
     */
    private static String fileLink(String fileName, String linkText) {
        return origin(embrace(link(fileName, origin(linkText))));
    }

    /**
     * Maps "not found" to Integer.MAX_VALUE, so comparing two positions treats a missing string as
     * lying after any string that is found.
     */
    private static int indexOf(String s1, String s2) {
        int i = s1.indexOf(s2);
        return i == -1 ? Integer.MAX_VALUE : i;
    }

    /**
     * The class names here must match those passed to tag and the comment span written in docFile.
     */
    private static void addStyle(StringBuilder sb) {
        sb.append("" +
            "<style type=\"text/css\">\n" +
            "a:link {color: rgb(90,0,90); text-decoration: none}\n" +
            "a:visited {color: rgb(90,0,90); text-decoration: none}\n" +
            "a:hover {color: rgb(0,0,255); text-decoration: underline}\n" +
            ".keyword { color: rgb(0,0,128); font-weight: bold}\n" +
            ".string { color: rgb(0,128,0); font-weight: bold; }\n" +
            ".number { color: rgb(0,0,255)}\n" +
            ".comment { color: rgb(128,128,128); font-style: italic}\n" +
            ".origin { color: rgb(160,160,160); font-size: 12pt}\n" +
            ".type { color: rgb(160,160,160)}\n"
        );
        sb.append("" +
            "</style>\n");
    }

    /**
     * Writes the collected import name as a link and resets the import state so the next import
     * starts empty. extraChars is the token that ended the import, such as the semicolon or the
     * newline whitespace, and it is written after the link.
     */
    private void completeImport(StringBuilder sb, String uplevelPath, String extraChars) {
        String importString = importStringBuilder.toString();
        inImport = false;
        importStringBuilder = new StringBuilder();
        sb.append(link(makeURLRelative(uplevelPath, importString), importString));
        sb.append(extraChars);
    }

    /**
     * Builds the whole page in memory and writes it once. The page links to sibling files named
     * after the source without its extension, without checking that they exist.
     */
    private void docFile(File file) {
        String filePath = file.getAbsolutePath();
        LOG.info("docFile: " + filePath);
        StringBuilder sb = new StringBuilder();
        // Path of the file relative to the root; relativeToTopLevel counts its slashes to decide
        // how many levels import links must climb.
        String uplevelPath = relativePath(rootDir, file);
        Map<String, String> links = new HashMap<>();

        Resource resource = toResource(file);

        String ext = getExtension(filePath);
        // The grammar, and with it the lexer, is picked by file extension.
        GrammarData data = GrammarData.getGrammarData(ext);

        sb.append("" +
                "<html>\n" +
                "<body>\n" +
                "");

        addStyle(sb);

        String fileNameWithoutExtension = removeExtensionIfPresent(file.getName());

        sb
                .append(fileLink(PACKAGE_FILE_NAME, "package"))
                .append(fileLink(fileNameWithoutExtension + ".java.html", "Java implementation"))
                .append(fileLink(fileNameWithoutExtension + ".output.txt", "Execution output"))
        ;

        sb.append("" +
                "<p>" +
                "<hr/>" +
                "<p>" +
                "<h2>" + fileNameWithoutExtension + "</h2>\n" +
                "<hr/>" +
                "<p>" +
                "<pre>");

        // The whole file is read into one string, which the loop below consumes from the front.
        String text = Files.fromStream(resource.getInputStream());

        // Words shown in the keyword style when they are not part of an import name.
        final Set<String> underlined = new HashSet<>();
        underlined.add("this");
        underlined.add("import");
        underlined.add("class");
        underlined.add("assert");
        underlined.add("out");
        underlined.add("in");
        underlined.add("boolean");
        underlined.add("char");
        underlined.add("byte");
        underlined.add("short");
        underlined.add("int");
        underlined.add("long");
        underlined.add("float");
        underlined.add("double");
        underlined.add("void");
        underlined.add("if");
        underlined.add("then");
        underlined.add("else");
        underlined.add("and");
        underlined.add("or");
        underlined.add("not");
        underlined.add("xor");
        underlined.add("true");
        underlined.add("false");
        underlined.add("mod");
        underlined.add("abstract");

        // Tokens replaced by fixed HTML: the angle brackets are escaped, the arrow is drawn with
        // entities, and the colon gets the type style.
        final Map<String, String> special = new HashMap<>();
        special.put("->", "&minus;&gt;");
        special.put("<", "&lt;");
        special.put(">", "&gt;");
        special.put(":", tag(":", "type"));

        // Each pass reads one token from the front and drops its characters, so the loop ends once
        // every character is consumed; it relies on read returning a non-empty token while text
        // remains.
        while (text.length() != 0) {
            Token token = read(data.lexer, text);

            String s = token.characters.toString();
            text = text.substring(s.length());

            if (token.type == WHITE_SPACE_NEWLINE_OR_COMMENTS) {
                // Plain whitespace passes through unchanged. Inside an import, whitespace that
                // holds a newline ends the import and is written after the link.
                if (Patterns.WHITE_SPACE.contains(s)) {
                    if (inImport && s.contains("\n")) {
                        completeImport(sb, uplevelPath, s);
                    } else {
                        sb.append(s);
                    }
                } else {
                    // A comment that holds a newline also ends a pending import, and the link is
                    // written before the comment.
                    if (inImport && s.contains("\n")) {
                        completeImport(sb, uplevelPath, "");
                    }
                    sb.append("<span class=\"comment\">");
                    sb.append(escape(s));
                    sb.append("</span>");
                }
            } else {
                // Order matters: strings and numbers are styled before the import check, and the
                // import state is checked before the special and keyword tables, so such words
                // inside an import name stay part of the link.
                if (JAVA_STRING.contains(s)) {
                    sb.append(tag(escape(s), "string"));
                } else if (NUMBER.contains(s)) {
                    sb.append(tag(s, "number"));
                } else if (ChurchGrammarDelegate.IMPORT_SYMBOL.name.equals(s)) {
                    sb.append(tag(s, "keyword"));
                    // Tokens after the keyword are now gathered into importStringBuilder instead
                    // of being written.
                    inImport = true;
                } else if (inImport) {
                    if (s.equals(";")) {
                        // The semicolon closes the import and is written after the link.
                        completeImport(sb, uplevelPath, s);
                    } else {
                        importStringBuilder.append(s);
                    }
                } else if (special.containsKey(s)) {
                    sb.append(special.get(s));
                } else if (underlined.contains(s)) {
                    sb.append(tag(s, "keyword"));
                } else {
                    String targetHtml = links.get(s);

                    if (targetHtml != null) {
                        boolean definition = indexOf(text, " = ") < indexOf(text, "\n");
                        boolean isExternal = !targetHtml.contains("#");

                        if (definition && !isExternal) {
                            // Anchor
                            sb.append(anchor("\"" + s + "\"", s));
                        } else {
                            // Link
                            String linkText = isExternal ? tag(s, "type") : s;
                            sb.append(link("\"" + targetHtml + "\"", linkText));
                        }
                    } else {
                        sb.append(escape(s));
                    }
                }
            }
        }
        // A file that ends in the middle of an import still gets its link written.
        if (inImport) {
            completeImport(sb, uplevelPath, "");
        }

        sb.append("</pre>");

        sb.append("" +
                "\n</body>\n" +
                "</html>\n" +
                "");

        // Output goes beside the source with .html added to the full name, so Foo.church becomes
        // Foo.church.html, the name that writeTree and makeURLRelative link to.
        writeFile(new File(file.getParent(), file.getName() + ".html"), sb.toString());
    }

    public static String addHTTPPrefixIfLooksLikeURL(String string) {
        int i = string.lastIndexOf('.');

        if (i == -1) {
            return string;
        }

        String raw = string.substring(1, string.length() - 1);
        boolean domain = string.charAt(i - 1) == '.';

        if (!domain) {
            return quote("http://" + raw + ".html");
        } else {
            return quote(raw + ".html");
        }
    }

    /**
     * Emits one ../ per slash. For a path such as a/b/Foo.church it gives ../../, which climbs
     * from the file's directory back to the root.
     */
    private static String relativeToTopLevel(String path) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                sb.append("../");
            }
        }

        return sb.toString();
    }

    /**
     * Turns a dotted import into a root-relative page path: a.b.C becomes a/b/C. If rootDir holds
     * a/b/C.church, the link targets its .church.html page, otherwise the .java.html page, and the
     * result is quoted for use in an href.
     */
    private String makeURLRelative(String uplevelPath, String importName) {
        String relativePath = importName.replace('.', '/');
        String extension = !new File(rootDir, relativePath + ".church").exists() ? ".java.html" : ".church.html" ;
        return quote(relativeToTopLevel(uplevelPath) + relativePath + extension);
    }

    /**
     *
     * @param file A directory.
     */
    private static void writeTree(StringBuilder sb, File rootDir, File file) {
        File[] children = Files.listFilesInOrder(file);

        sb.append("<ul>\n");

        for (File child : children) {
            // Skips any entry equal to the directory being listed.
            if (!child.equals(file)) {
                String name = child.getName();
                String nameWithoutExtension = removeExtensionIfPresent(name);
                // Paths are relative to the rootDir argument, which docDirectory sets to the
                // listed directory, so the links work from the index page being written.
                String relativePath = relativePath(rootDir, child);

                if (child.isFile()) {
                    String relativePathWithoutExtension = removeExtensionIfPresent(relativePath);

                    // A .church file links to its .church.html page; other files are listed only
                    // when SHOW_JAVA_FILES_AS_PART_OF_CHURCH_PACKAGES is set.
                    if (name.endsWith(".church")) {
                        sb.append(listItem(link(relativePathWithoutExtension + ".church.html", nameWithoutExtension)));
                    } else if (SHOW_JAVA_FILES_AS_PART_OF_CHURCH_PACKAGES) {
                        sb.append(listItem(link(relativePathWithoutExtension + ".java.html", nameWithoutExtension)));
                    }
                } else {
                    // A subdirectory links to its own index page, and its contents are nested as a
                    // further list right below it, so the page shows the whole subtree.
                    sb.append(listItem(link(relativePath + "/" + PACKAGE_FILE_NAME, nameWithoutExtension)));
                    writeTree(sb, rootDir, child);
                }
            }
        }

        sb.append("\n</ul>");
    }

    private void docDirectory(File file) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>\n");
        // The directory path becomes a dotted name, so a/b gives "Package: a.b".
        String packageName = "Package: " + relativePath(rootDir, file).replace("/", ".");
        sb.append("<head>\n");
        sb.append("<title>\n");
        sb.append(packageName);
        sb.append("</title>\n");
        sb.append("</head>\n");
        sb.append("<body>\n");
        addStyle(sb);
        // The up link points to the parent directory's index page.
        sb.append(fileLink(UP + PACKAGE_FILE_NAME, "up"));
        sb.append("<p>");
        sb.append("<hr/>");
        sb.append("<p>");
        sb.append("<h2>" + packageName + "</h2>\n");
        sb.append("<hr/>");
        // The root and the directory are the same here, so the tree's links start from this
        // directory.
        writeTree(sb, file, file);
        sb.append("\n</body>");
        sb.append("\n</html>");
        writeFile(new File(file, PACKAGE_FILE_NAME), sb.toString());
    }

    /**
     * Anything that is not a regular file is handled as a directory.
     */
    private void doc(File fileOrDir) {
        if (fileOrDir.isFile()) {
            docFile(fileOrDir);
        } else {
            docDirectory(fileOrDir);
        }
    }

    /**
     * Each entry is handled on its own in the order given; a directory yields only its index page
     * here, not pages for the files in it.
     */
    public void churchDoc(Collection<File> files) {

        for (File file : files) {
            doc(file);
        }
    }

    /**
     *
     *
     * @param rootDir         The root dir for the documentation.
     */
    public ToHtml(File rootDir) {
        this.rootDir = rootDir;
    }
}
