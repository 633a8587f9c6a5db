package com.ibm.wsaa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.wsaa.util.vars.VarResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileContentsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FileContents contents(String text) throws Exception {
        FileContents fc = new FileContents();
        fc.readFile(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8");
        return fc;
    }

    @Test
    public void fillsATemplate() throws Exception {
        FileContents fc = contents("url=$V{protocol}://$V{host}\n"
                + "mode=%COND[$V{protocol} == https ? secure : plain]\n"
                + "%IF[$V{port} > 1024]high\n%IF[$V{protocol} != https]\n\tclear\n%ENDIF%ENDIF"
                + "%IF[false]never%ENDIF"
                + "%FOREACH[app in dmh, help]/$V{app};%ENDFOREACH");
        Map vars = new HashMap();
        vars.put("protocol", "http");
        vars.put("host", "myhost");
        vars.put("port", "9080");
        fc.insertVars("V", vars, false, false);
        fc.evaluateCommands();
        assertEquals("url=http://myhost\nmode=plain\nhigh\n\nclear\n/dmh;/help;", fc.getContents());
    }

    @Test
    public void foreachDropsAnEmptyListAndExpandsNestedBlocks() throws Exception {
        FileContents fc = contents("a%FOREACH[x in ]-$V{x}%ENDFOREACH|"
                + "%FOREACH[s in a, b]%FOREACH[n in 1, 2]$V{s}$V{n} %ENDFOREACH%ENDFOREACH");
        fc.evaluateCommands();
        assertEquals("a|a1 a2 b1 b2 ", fc.getContents());
    }

    @Test
    public void insertVarsCountsMarkersAndReportsWhatIsMissingOrUnused() throws Exception {
        Map vars = new HashMap();
        vars.put("a", "1");
        vars.put("unused", "2");
        FileContents fc = contents("$P{a} $P{a} $P{missing} $Q{a}");
        assertEquals(3, fc.insertVars("P", vars, false, false));
        assertEquals("1 1 $P{missing} $Q{a}", fc.getContents());

        fc = contents("$P{a} $P{missing}");
        try {
            fc.insertVars("P", vars, true, false);
            fail("a missing variable was not reported");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("not found in map for $P variables:  \tmissing") != -1);
            assertEquals("1 $P{missing}", fc.getContents());
        }
        try {
            contents("$P{a}").insertVars("P", vars, false, true);
            fail("an unused variable was not reported");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("not used in map for $P variables:  \tunused") != -1);
        }
    }

    @Test
    public void insertVarsThroughAVarResolver() throws Exception {
        FileContents fc = contents("home=${home}");
        fc.insertVars(new VarResolver() {
            public String resolveString(String s) {
                return s.replace("${home}", "/opt/app");
            }
        });
        assertEquals("home=/opt/app", fc.getContents());
        try {
            fc.insertVars(new VarResolver() {
                public String resolveString(String s) throws Exception {
                    throw new Exception("cannot resolve");
                }
            });
            fail("the resolver's exception was not passed on");
        } catch (Exception e) {
            assertEquals("cannot resolve", e.getMessage());
            assertEquals("home=/opt/app", fc.getContents());
        }
    }

    @Test
    public void incompleteCommandsAreReported() throws Exception {
        String[] templates = {"%COND[true ? a ]", "%IF[true]a", "%FOREACH[x in a]b", "%FOREACH[x]b%ENDFOREACH"};
        String[] messages = {"Incomplete %COND command found.", "Incomplete %IF command found.",
            "Incomplete %FOREACH command found.", "Incomplete %FOREACH command found."};
        for (int i = 0; i < templates.length; i++) {
            try {
                contents(templates[i]).evaluateCommands();
                fail("no error for " + templates[i]);
            } catch (Exception e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
    }

    @Test
    public void saveFileUsesTheEncodingOfTheLastRead() throws Exception {
        File in = tmp.newFile("in.txt");
        Files.write(in.toPath(), "caf\u00e9".getBytes("UTF-16"));
        FileContents fc = new FileContents();
        fc.readFile(in.getPath(), "UTF-16");
        File out = new File(tmp.getRoot(), "sub/out.txt");
        fc.saveFile(out.getPath(), null);
        assertEquals("caf\u00e9", new String(Files.readAllBytes(out.toPath()), "UTF-16"));
        fc.saveFile(null, "UTF-8");
        assertEquals("caf\u00e9", new String(Files.readAllBytes(in.toPath()), "UTF-8"));
    }
}
