/*
 * Tests a generator that turns HTML pages containing [[ ]] blocks into Java statements that print
 * the page, written to a gen folder beside each page. Each test swaps System.out for a buffer,
 * then calls Page.main, Page.generate, Page.code or Page.parse and checks the files and text that
 * result. Page keeps its parser state and brace level in static fields, so the parse helper resets
 * them before each run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageTest {

    /**
     * JUnit gives each test a fresh temporary root and deletes it afterwards, so the generated gen
     * folders never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Taken when JUnit builds the instance for each test, so restore can put back the real stream.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capture() {
        // Autoflush pushes each println into the buffer before the assertions read it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
    }

    // Job 1: every marked page under the folder, subfolders too, becomes gen/NAME.java.
    @Test
    public void generatesJavaBesideEachPage() throws IOException {
        File web = tmp.newFolder("web");
        // The whitespace-only line must vanish, and each whole-line block must become bare code.
        // The mixed line checks escaping of the quote and the backslash.
        File page = write(new File(web, "sub/list.v1.html"),
                "<ul>\n"
                + "   \n"
                + "[[ for (int i = 0; i < n; i++) { ]]\n"
                + "  <li title=\"a\\b\">[[item(i)]]</li>\n"
                + "[[ } ]]\n"
                + "</ul>\n");
        write(new File(web, "plain.html"), "<p>no code</p>\n");

        // No time file exists here, so every marked page is generated. The name list.v1.html
        // yields list.java.
        Page.main(new String[] {new File(tmp.getRoot(), "time").getPath(), web.getPath()});

        File java = new File(page.getParentFile(), "gen/list.java");
        // The loop body is indented four spaces. Text before an expression uses print, and text
        // that ends the line uses println.
        assertEquals("out.println(\"<ul>\");\n"
                + "for (int i = 0; i < n; i++) {\n"
                + "    out.print(\"  <li title=\\\"a\\\\b\\\">\");\n"
                + "    out.print(item(i));\n"
                + "    out.println(\"</li>\");\n"
                + "}\n"
                + "out.println(\"</ul>\");\n", read(java));
        assertTrue(printed.toString().contains(java.getPath()));
        // The gen folder exists even though plain.html has no blocks, yet no Java file is written
        // for that page.
        assertTrue(new File(web, "gen").isDirectory());
        assertFalse(new File(web, "gen/plain.java").exists());
    }

    // Job 2: only pages newer than the time file, or in a folder with no gen folder, are generated.
    @Test
    public void generatesOnlyChangedPages() throws IOException {
        File web = tmp.newFolder("web");
        // The empty time file's modification time is the cutoff.
        File time = write(new File(tmp.getRoot(), "time"), "");
        long now = time.lastModified();
        // Because web already has a gen folder, only newer pages qualify. The fresh folder has
        // none, so its old page is still generated.
        new File(web, "gen").mkdirs();
        // The ten-second margins keep coarse file timestamps from blurring newer and older.
        write(new File(web, "old.html"), "[[a]]\n").setLastModified(now - 10000);
        write(new File(web, "new.html"), "[[b]]\n").setLastModified(now + 10000);
        write(new File(web, "fresh/old.html"), "[[c]]\n").setLastModified(now - 10000);

        Page.main(new String[] {time.getPath(), web.getPath()});

        assertFalse(new File(web, "gen/old.java").exists());
        assertEquals("out.println(b);\n", read(new File(web, "gen/new.java")));
        assertEquals("out.println(c);\n", read(new File(web, "fresh/gen/old.java")));

        // Once the time file is deleted, the old page is generated as well.
        time.delete();
        Page.main(new String[] {time.getPath(), web.getPath()});

        assertEquals("out.println(a);\n", read(new File(web, "gen/old.java")));
    }

    // Job 3: too few arguments print the usage; a path that is no folder is refused.
    @Test
    public void guidesTheUser() throws IOException {
        Page.main(new String[] {"time"});
        assertTrue(printed.toString().startsWith("Usage: Page [time] [path]"));

        printed.reset();
        File page = write(new File(tmp.getRoot(), "a.html"), "[[a]]\n");
        Page.main(new String[] {"time", page.getPath()});
        // The message must match exactly, and no gen folder may be created for a file path.
        assertEquals("Path '" + page.getPath() + "' needs to be a directory.\n", printed.toString());
        assertFalse(new File(tmp.getRoot(), "gen").exists());
    }

    @Test
    public void classifiesJavaPieces() {
        // These return values are pinned as they stand. The word modified, which contains if, must
        // give 0 like name.
        assertEquals(100, Page.code("}"));
        assertEquals(200, Page.code("if (a) {"));
        assertEquals(300, Page.code("} else {"));
        assertEquals(500, Page.code("// note"));
        assertEquals(500, Page.code("/* note */"));
        assertEquals(600, Page.code("int a = 1;"));
        assertEquals(0, Page.code("name"));
        assertEquals(0, Page.code("modified"));
    }

    @Test
    public void parsesBlocksWithinAndAcrossLines() {
        // With several blocks on one line, each piece is printed in order, and only the final text
        // uses println.
        assertEquals("out.print(\"a\");\n"
                + "out.print(x);\n"
                + "out.print(\"b\");\n"
                + "out.print(y);\n"
                + "out.println(\"c\");\n",
                parse(new String[] {"a[[x]]b[[y]]c"}));

        // A block opened on one line stays open across the following lines. Its trailing
        // expression b is printed before the rest of that line.
        assertEquals("out.println(\"<p>\");\n"
                + "if (a) {\n"
                + "    int b = 1;\n"
                + "    out.print(b);\n"
                + "    out.println(\"</p>\");\n"
                + "} else {\n"
                + "    out.println(\"none\");\n"
                + "}\n",
                parse(new String[] {"<p>", "[[ if (a) {", "int b = 1;", "b]]</p>",
                    "[[ } else { ]]", "none", "[[ } ]]"}));
    }

    // An open block and brace level left by one page must not carry into the next.
    @Test
    public void startsEachPageAfresh() throws IOException {
        File web = tmp.newFolder("web");
        // a.html ends inside an open block with the level raised. b.html must still start in HTML
        // state at level 0.
        Page.generate(write(new File(web, "a.html"), "[[ if (a) {\nint b = 1;\n"));
        Page.generate(write(new File(web, "b.html"), "<p>[[b]]</p>\n"));

        assertEquals("out.print(\"<p>\");\nout.print(b);\nout.println(\"</p>\");\n",
                read(new File(web, "gen/b.java")));
    }

    private String parse(String[] lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true);
        // The static state would otherwise carry over from an earlier call.
        Page.state = Page.HTML;
        Page.level = 0;
        for (int i = 0; i < lines.length; i++) {
            Page.parse(out, lines[i]);
        }
        return bytes.toString();
    }

    /**
     * Parent folders are created first, and the file is returned so callers can chain
     * setLastModified.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
