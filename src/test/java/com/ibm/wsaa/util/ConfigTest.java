package com.ibm.wsaa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void setValueUpdatesInPlaceAndAddsOnlyWhenAskedTo() throws Exception {
        File f = write("Common.cfg", "# top\nhostName=old\n\n[Site]\n# site\nname=a\n[Database]\nname=db\n[WAS]\nnodeName=x\n");
        ConfigFile cf = new ConfigFile(f.getPath());
        cf.setValue("Site.name", "b", false);
        cf.setValue("Site.description", "d", true);
        cf.setValue("License.key", "k", true);
        cf.setValue("wsaaHome", "/w", true);
        cf.removeValue("WAS.nodeName");
        cf.removeValue("Database.absent");
        try {
            cf.setValue("Database.url", "u", false);
            fail("a missing key was created");
        } catch (ConfigRuntimeException e) {
            assertEquals(true, e.getMessage().indexOf("Database.url") != -1);
        }
        cf.save();
        assertEquals("# top\nhostName=old\nwsaaHome=/w\n\n[Site]\n# site\nname=b\ndescription=d\n[Database]\nname=db\n[WAS]\n[License]\nkey=k\n", read(f));
    }

    @Test
    public void setReachesTheFileAndReloadReadsItBack() throws Exception {
        write("Common.cfg", "[Database]\nname=DB1\ndataSource=jdbc/$C{Common.Database.name}\nescaped=\\$C{Common.Database.name}\n");
        write("Other.txt", "ignored=1\n");
        ConfigMgr.load(tmp.getRoot().getPath());
        assertEquals("jdbc/DB1", ConfigMgr.get("Common.Database.dataSource"));
        assertEquals("$C{Common.Database.name}", ConfigMgr.get("Common.Database.escaped"));
        assertEquals("jdbc/$C{Common.Database.name}", ConfigMgr.getAllValues(false).get("Common.Database.dataSource"));
        assertEquals("jdbc/DB1", ConfigMgr.getAllValues(true).get("Common.Database.dataSource"));
        assertEquals("none", ConfigMgr.get("Other.ignored", "none"));

        ConfigMgr.set("Common.Database.name", "DB2", false);
        ConfigMgr.set("Ismp.setupTypePanel.setupType", "runtime", true);
        try {
            ConfigMgr.set("Common.Database.url", "u", false);
            fail("a missing key was created");
        } catch (ConfigRuntimeException e) {
            // expected
        }
        write("Common.cfg", read(new File(tmp.getRoot(), "Common.cfg")).replace("DB2", "DB3"));
        assertEquals("DB2", ConfigMgr.get("Common.Database.name"));
        ConfigMgr.reload();
        assertEquals("jdbc/DB3", ConfigMgr.get("Common.Database.dataSource"));
        assertEquals("runtime", ConfigMgr.get("Ismp.setupTypePanel.setupType"));
        assertNull(ConfigMgr.get("Common.Database.url"));
        ConfigMgr.load(tmp.newFolder("empty").getPath());
        assertNull(ConfigMgr.get("Common.Database.name"));
        String missing = new File(tmp.getRoot(), "missing").getPath();
        try {
            ConfigMgr.load(missing);
            fail("a missing directory was read");
        } catch (ConfigRuntimeException e) {
            // expected
        }
        try {
            ConfigMgr.reload();
            fail("a missing directory was read again");
        } catch (ConfigRuntimeException e) {
            assertEquals(true, e.getMessage().indexOf(missing) != -1);
        }
    }
}
