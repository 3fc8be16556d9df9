import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This program will take all files with a suffix ".html" and search
 * for java code placed between "[[" (START) and "]]" (STOP), as in
 * "html[[java]]html[[java]]html".
 * It will then generate a file (the
 * same name as the filename without extension) in the subfolder "gen" within each
 * directory where there is a ".html" file.
 * The generated file will have the same name as the html file, but with a ".java" extension.
 * Java content is copied as it is when it is a statement, a brace or a comment, and
 * is otherwise wrapped in an "out.print" call.
 * Html content is written out as "out.print" calls.
 *
 * COMPILING: javac Page.java
 * RUNNING: java Page [time] [path]
 */
public class Page {

    static final String START  = "[["; //the string that goes before a java block
    static final String STOP   = "]]"; //the string that goes after a java block
    static final String SUFFIX = ".html";
    static final int    HTML   = 1;
    static final int    JAVA   = 2;
    
    static long time; //the date after which files are included
    static int  state;//tells you if you're in the code or html part
    static int  level;//tells you how deep in curly braces you are
    static Filter filter;

    /**
     * If fewer than two parameters are provided, then this method will print
     * a usage guide and exit.
     *
     * @param   args    the command line parameters if any
     */
    public static void main(String[] args) {
        // Only the first two arguments are used. Any exception ends the whole run, so files after
        // a failing one are not generated.
        if (args.length > 1) try {
            // File.lastModified returns 0 for a missing file, so a nonexistent time file makes
            // every html file with a positive timestamp count as changed.
            time = new File(args[0]).lastModified();
            File path = new File(args[1]);
            filter = new Filter();
            if (path.isDirectory()) {
                for (Iterator it = files(path).iterator(); it.hasNext(); ) {
                    generate((File)it.next());
                }
            } else {
                System.out.println("Path '"+args[1]+"' needs to be a directory.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } else {
            System.out.println("Usage: Page [time] [path]\nWhere [time] is a file "+
                    "against which you compare to see which files have changed since "+
                    "the last compile and [path] is the path to the folder containing your .html pages.");
        }
    }
    
    /**
     * This method will generate a java file from the provided html/java
     * file.
     * If the html/java file has no code, the java file will not be kept.
     *
     * @param   html    the file to generate a java file for
     * @throws  IOException if there's a problem with the file(s)
     */
    static void generate(File html) throws IOException {
        String path = path(html)+File.separator+"gen";
        File java   = new File(path+File.separator+name(html)+".java");
        // The gen folder is created before the output stream is opened, which would otherwise
        // fail. It stays even when the generated file is deleted below.
        new File(path).mkdirs();
        System.out.println(java);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(html), "UTF-8"));
        PrintStream    ou = null;
        boolean        gn = false;
        String         ln = null;
        // state and level carry over between lines so a Java block can span several lines. They
        // are reset here so an open block or brace depth from one file never leaks into the next.
        state = HTML;
        level = 0;
        try {
            ou = new PrintStream(new FileOutputStream(java, false), true, "UTF-8");
            while ((ln = in.readLine())!= null) {
                if (parse(ou, ln)) gn = true;
            }
        } finally {
            in.close();
            if (ou != null) {
                ou.flush();
                ou.close();
            }
        }
        // parse returns false only for lines with no marker at all, so a file without "[[" or "]]"
        // leaves no .java file.
        if (!gn) java.delete();
    }
    
    /**
     * Goes through the line and generates java and/or html as
     * needed.
     *
     * @param   out the stream to write to
     * @param   ln  the line to parse
     * @return      true if there was application generating code on the line
     */
    static boolean parse(PrintStream out, String ln) {
        int begin = ln.indexOf(START);
        int end   = ln.indexOf(STOP);
        if (begin > -1 && end > -1) {
            // Example: for "<b>[[name]]</b>", start writes out.print("<b>") and out.print(name)
            // and returns "]]</b>". The next pass finds only the stop marker, and stop writes
            // out.println("</b>").
            while (begin > -1 || end > -1) {
                if (begin > -1 && end > -1) {
                    if (begin > end) {
                        // While both markers remain, start and stop never return null here,
                        // because the other marker always lies after the one being handled.
                        ln = stop(out, ln, end);
                    } else {
                        ln = start(out, ln, begin);
                    }
                } else if (begin > -1) {
                    start(out, ln, begin);
                    return true;
                } else if (end > -1) {
                    stop(out, ln, end);
                    return true;
                } else {
                    println(out, ln, state);
                    return true;
                }
                begin = ln.indexOf(START);
                end   = ln.indexOf(STOP);
            }
        } else {
            if (begin > -1) {
                start(out, ln, begin);
            } else if (end > -1) {
                stop(out, ln, end);
            } else {
                println(out, ln, state);
                return false;
            }
            return true;
        }
        return true;
    }
    
    /**
     * Handles a starting java tag on the current line.
     *
     * @param   out the stream to write to
     * @param   ln  the line we're on
     * @param   i   index of '[['
     * @return      the portion of the line from ']]' on, or null if there is none
     */
    static String start(PrintStream out, String ln, int i) {
        // The search starts at the "[[" position so an earlier "]]" on the line is never taken as
        // this block's end.
        int e = ln.indexOf(STOP, i);
        String h = ln.substring(0, i);
        String j = ln.substring(i+START.length(), e > -1 ? e : ln.length());
        print(out, h, state);
        state = JAVA;
        // The Java part gets print only when text follows "]]" on the same line. A block that ends
        // the line becomes a println call when it is an expression.
        if (e > -1 && ln.length() > e+STOP.length()) {
            print(out, j, state);
        } else {
            println(out, j, state);
        }
        // The remainder keeps the "]]" so the caller's next search finds it at index 0.
        return e > -1 ? ln.substring(e) : null;
    }
    
    /**
     * Handles putting stuff into the html part.
     *
     * @param   out the stream to write to
     * @param   ln  the line we're on
     * @param   i   index of ']]'
     * @return      the portion of the line from '[[' on, or null if there is none
     */
    static String stop(PrintStream out, String ln, int i) {
        int b = ln.indexOf(START, i);
        String h = ln.substring(0, i);
        String j = ln.substring(i+STOP.length(), b > -1 ? b : ln.length());
        print(out, h, state);
        state = HTML;
        if (b > -1 && ln.length() > b+START.length()) {
            print(out, j, state);
        } else {
            println(out, j, state);
        }
        // The remainder keeps the "[[" so the caller's next search finds it at index 0.
        return b > -1 ? ln.substring(b) : null;
    }
    
    /**
     * Parses this out depending on the type, and writes it out.
     *
     * @param   out the stream to write to
     * @param   ln  the line to parse
     * @param   t   the type of code the line belongs to
     */
    static void print(PrintStream out, String ln, int t) {
        print(out, ln, t, false);
    }
    
    /**
     * Parses this out depending on the type, and writes it to the stream.
     *
     * @param   out the stream to write to
     * @param   ln  the line to parse
     * @param   t   the type of code the line belongs to
     */
    static void println(PrintStream out, String ln, int t) {
        print(out, ln, t, true);
    }
    
    /**
     * Parses this line depending on the type, and prints it out.
     *
     * @param   out     the stream to write to
     * @param   ln      the line to parse
     * @param   typ     the type of code the line belongs to
     * @param   newline the flag if the newline should be printed or not
     */
    static void print(PrintStream out, String ln, int typ, boolean newline) {
        if (ln.length() > 0) {
            switch (typ) {
                case HTML :
                    // Whitespace-only html pieces produce no output.
                    if (ln.trim().length() > 0) {
                        out.println(pad(level)+"out.print"+(newline?"ln":"")+"(\""+replace(ln)+"\");");
                    }
                    break;
                case JAVA :
                    ln = ln.trim();
                    if (ln.length() > 0) {
                        int c = code(ln);
                        if (c > 0) {
                            // Closing lines lower the level before printing so the "}" lines up
                            // with its opener. Opening lines raise it after printing.
                            if (c == 100) {
                                level--;
                            }
                            if (c == 300) {
                                // Lines like "} else {" are printed one level out without changing
                                // the depth. pad gives no padding for zero or a negative level.
                                out.println(pad(level-1)+ln);
                            } else {
                                out.println(pad(level)+ln);
                            }
                            if (c == 200) {
                                level++;
                            }
                        } else {
                            // Only lines classed as 0 are treated as expressions. Anything
                            // matching another code is copied as it is.
                            out.println(pad(level)+"out.print"+(newline?"ln":"")+"("+ln+");");
                        }
                    }
                    break;
            }
        }
    }
    
    /**
     * Determines the type of code the line represents.
     * 100 => more '}' than '{' in the line
     * 200 => more '{' than '}' in the line
     * 300 => '} ... {' is in the line
     * 400 => '{ ... }' is in the line
     * 500 => it's comment
     * 600 => the line contains ';'
     * 700 => 'if' occurs as a word
     * 800 => '... +'
     * 900 => '... &&'
     * 1000=> '... ||'
     * 0   => nothing special
     *
     * @param   ln  the line to code
     * @return      an integer representing the code
     */
    static int code(String ln) {
        // Braces are counted anywhere in the line, including inside string literals or comments.
        int o = count(ln, '{');
        int c = count(ln, '}');
        if ((o-c)<0) {
            return 100;
        } else if ((o-c)>0) {
            return 200;
        } else if (o > 0 || c > 0) {
            // The counts are equal and nonzero here, so a first '}' before the first '{' means a
            // line like "} else {".
            if (ln.indexOf('{') > ln.indexOf('}')) {
                return 300;
            } else {
                return 400;
            }
        } else {
            String t = ln.trim();
            if (t.startsWith("//") || t.indexOf("/*") > -1 || t.indexOf("*/") > -1) {
                return 500;
            } else if (ln.indexOf(";") > -1) {
                return 600;
            } else if (ln.matches(".*\\bif\\b.*")) {
                return 700;
            } else if (ln.trim().endsWith("+")) {
                return 800;
            } else if (ln.trim().endsWith("&&")) {
                return 900;
            } else if (ln.trim().endsWith("||")) {
                return 1000;
            } else {
                return 0;
            }
        }
    }
    
    /**
     * Counts the occurrences of the provided character in the line.
     *
     * @param   line    the string to grep
     * @param   c       the character to look for
     * @return          the number of occurrences of the given character
     */
    static int count(String line, char c) {
        int n = 0;
        for (int i = line.indexOf(c, 0); i > -1; i = line.indexOf(c, i+1)) {
            n++;
        }
        return n;
    }
    
    /**
     * Escapes backslash and quotes in the given line.
     *
     * @param   line    the line to escape
     * @return          the escaped string
     */
    static String replace(String line) {
        // Each backslash is doubled, and the search resumes two characters on to skip the pair
        // just made, so a\b becomes a\\b. Backslashes are handled before quotes, else the
        // backslashes added before quotes would be doubled too.
        for (int i = line.indexOf("\\"); i > -1; i = line.indexOf("\\", i+2)) {
            line = line.substring(0, i)+"\\"+line.substring(i, line.length());
        }
        line = replace(line, "\"", "\\\"");
        return line;
    }
    
    /**
     * Replaces all occurrences in line of old by neu.
     *
     * @param   line    the string to replace occurrences in
     * @param   old     the string to look for
     * @param   neu     the string to replace the old string with
     * @return          the new string with all occurrences replaced
     */
    static String replace(String line, String old, String neu) {
        // Searching resumes after the inserted text, so a replacement that contains old (like \"
        // for ") is not matched again.
        for (int i = line.indexOf(old); i > -1; i = line.indexOf(old, i+neu.length())) {
            line = line.substring(0, i)+neu+line.substring(i+old.length());
        }
        return line;
    }
    
    /**
     * Creates a string padded with four spaces per level.
     *
     * @param   d   how many levels to use in padding
     * @return      a padded string
     */
    static String pad(int d) {
        StringBuffer p = new StringBuffer();
        for (int i = 0; i < d; i++) {
            p.append("    ");
        }
        return p.toString();
    }
    
    /**
     * Gets a <code>List</code> of <code>File</code> objects for the provided dir.
     *
     * @param   dir the dir to get the files for
     * @return      a <code>List</code> with a <code>File</code> object for each accepted file under the dir
     */
    static List files(File dir) throws FileNotFoundException {
        List fs = new ArrayList();
        for (Iterator it = Arrays.asList(dir.listFiles(filter)).iterator(); it.hasNext(); ) {
            File fl = (File)it.next();
            if (fl.isFile()) {
                fs.add(fl);
            } else if (fl.isDirectory()) {
                fs.addAll(files(fl));
            }
        }
        return fs;
    }
    
    /**
     * Returns the path of the folder containing the provided File.
     *
     * @param   file    the file to find the path for
     * @return          the path to the folder containing the given file
     */
    static String path(File file) {
        String name = file.getPath();
        // Everything before the last separator is kept, so web/a.html gives web. Files listed from
        // a directory always contain a separator.
        name = name.substring(0, name.lastIndexOf(File.separator));
        return name;
    }
    
    /**
     * Returns the simple name (without suffix or parents) for the provided File.
     *
     * @param   file    the File object to get the simple name for
     * @return          the simple name
     */
    static String name(File file) {
        String name = file.getPath();
        name = name.substring(name.lastIndexOf(File.separator)+1);
        // The name is cut at the first dot, so a.b.html gives a, and files sharing the part before
        // their first dot write to the same .java file.
        name = name.substring(0, name.indexOf("."));
        return name;
    }
    
    /**
     * Used for filtering directories and ".html" files that changed since the
     * given time or do not yet have a "gen" folder.
     */
    static class Filter implements FilenameFilter {
        
        /**
         * Checks if we care about this file.
         *
         * @param   dir     the prefix for the file
         * @param   name    the name of the file
         * @return          true if the file or directory should be included
         */
        public boolean accept(File dir, String name) {
            File file = new File(dir+File.separator+name);
            if (name.endsWith(SUFFIX)) {
                // An html file is accepted if it is newer than the time file, or if its directory
                // has no gen folder yet, so a fresh tree is generated in full.
                if (file.lastModified() > time) {
                    return true;
                }
                File gen = new File(dir+File.separator+"gen");
                if (!gen.exists() || !gen.isDirectory()) {
                    return true;
                }
            }
            // Every directory is accepted so that files can recurse into it.
            if (file.isDirectory()) {
                return true;
            }
            return false;
        }
    }
}
