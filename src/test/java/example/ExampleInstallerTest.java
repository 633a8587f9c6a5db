package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.wsaa.install.pbeans.EnhancedExecAction;
import com.ibm.wsaa.install.wbeans.LoadConfigAction;
import com.ibm.wsaa.util.ConfigFile;
import com.ibm.wsaa.util.ConfigMgr;
import com.installshield.product.ProductException;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the beans the way the example installer joins them.
 */
public class ExampleInstallerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File inst;
    private File wasHome;
    private String base;
    private int status;
    private ExampleInstaller installer;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        installInto("inst");
        wasHome = tmp.newFolder("was");
        new File(wasHome, "bin").mkdir();
    }

    private void installInto(String name) {
        inst = new File(tmp.getRoot(), name);
        base = "-P installLocation=" + inst + "\n-P Wsaa.name=WsaaInstall\n";
    }

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private String registry() throws Exception {
        return write("registry.txt", "[Software\\IBM\\DB2]\nDB2 Path Name=/opt/db2\n"
                + "[Software\\IBM\\HTTP Server\\1.3.12]\nServerRoot=/opt/ihs\n"
                + "[Software\\IBM\\WebSphere Application Server\\5.1]\nMajorVersion=5\nInstallLocation=/no/such/dir\n"
                + "[Software\\IBM\\WebSphere Application Server\\6.1]\nMajorVersion=6\nInstallLocation=" + wasHome + "\n"
                + "[Software\\IBM\\Rational\\Software Development Platform\\products\\com.ibm.websphere.developer.zseries]\n"
                + "location=/opt/wdz\n").getPath();
    }

    /**
     * Runs the example installer on the given options and returns what it printed.
     */
    private String run(String registry, String operation, String options) throws Exception {
        out.reset();
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(out, true));
        try {
            installer = new ExampleInstaller(registry);
            status = installer.run(write("options.txt", options).getPath(), operation);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        ConfigMgr.load(inst + "/config");
        return out.toString();
    }

    private String dmhUrl(String key) {
        return (String) new ConfigFile(inst + "/bin/dmh.url").getValues().get(key);
    }

    private String resolve(String s) {
        return installer.wizard.getServices().resolveString(s);
    }

    @Test
    public void runtimeInstallOnWas6WritesTheConfigurationAndRunsTheCommand() throws Exception {
        String printed = run(registry(), "install", base + "-W setupTypePanel.setupType=runtime\n"
                + "-W hostPanel.hostName=myhost\n-W existingDb2PropsPanel.dbName=WSAADB\n"
                + "-W remoteRemoteRequestPanel.hostName=mvs.example\n-W remoteRemoteRequestPanel.mvsHlq=wsaa.hlq\n");
        assertEquals(printed, 0, status);
        assertTrue(printed, printed.indexOf("EnhancedExecAction$ProgressBarThread") != -1 && printed.indexOf("systemUtilService") != -1);
        assertTrue(printed, printed.indexOf("home='/opt/wdz'") != -1);
        assertEquals("myhost", ConfigMgr.get("Common.hostName"));
        assertEquals("was6", ConfigMgr.get("Common.AppServer.productCode"));
        assertEquals(wasHome.getPath(), ConfigMgr.get("Common.AppServer.home"));
        assertEquals("/opt/db2", ConfigMgr.get("Common.PrereqPaths.db2Home"));
        assertEquals("jdbc/WSAADB", ConfigMgr.get("Common.Database.dataSource"));
        assertEquals("WSAA.HLQ", ConfigMgr.get("Common.MVS.HLQ"));
        assertEquals("mvs.example", ConfigMgr.get("Common.RemoteRequest.hostname"));
        assertEquals("http://myhost:9080/dmh/index.jsp", dmhUrl("DEFAULT.BASEURL"));
        assertEquals("http://myhost:9080/dmh/index.jsp", dmhUrl("InternetShortcut.URL"));
        assertEquals("runtime", ConfigMgr.get("Ismp.setupTypePanel.setupType"));
        assertTrue(printed, printed.indexOf("Common.cfg\nIsmp.cfg") != -1 && printed.indexOf("Progress: 50 of 50") != -1);

        printed = run(registry(), "replace", base);
        assertEquals(printed, 0, status);
        assertTrue(printed, printed.indexOf("setupType = [runtime]") != -1 && printed.indexOf("hostName = [myhost]") != -1
                && printed.indexOf("dbName = [WSAADB]") != -1);
        assertEquals("myhost", ConfigMgr.get("Common.hostName"));
        assertEquals("WSAADB", ConfigMgr.get("Common.Database.name"));
    }

    @Test
    public void aFailedFieldCheckShowsItsMessageAndStops() throws Exception {
        String[] options = {"-W hostPanel.hostName=\n", "-W hostPanel.hostName=0\n",
            "-W existingDb2PropsPanel.dbName=TOOLONGNAME\n", "-W was6PropsPanel.home=/no/such/dir\n",
            "-W was6PropsPanel.home=" + tmp.getRoot() + "\n"};
        String[] messages = {"The field 'hostName' must not be left empty.", "The field 'hostName' must not be left empty.",
            "The field 'dbName' must be between 1 and 8 characters in length.", "does not appear to exist",
            "must contain a 'bin' directory"};
        for (int i = 0; i < options.length; i++) {
            String printed = run(null, "install", base + "-W setupTypePanel.setupType=runtime\n-W appServerPanel.value=was6\n"
                    + "-W hostPanel.hostName=h\n-W existingDb2PropsPanel.dbName=DB\n-W was6PropsPanel.home=" + wasHome + "\n"
                    + "-W remoteRemoteRequestPanel.hostName=r\n" + options[i]);
            assertEquals(printed, 1, status);
            assertTrue(printed, printed.indexOf("Validation error: ") != -1 && printed.indexOf(messages[i]) != -1);
            assertTrue(!new File(inst, "config/Ismp.cfg").exists());
        }
    }

    @Test
    public void commonCfgFollowsTheSetupTypeAndAppServer() throws Exception {
        run(null, "install", "-P installLocation=" + inst + "\n-P Wsaa.name=WsaaDemoInstall\n"
                + "-W hostPanel.hostName=demohost\n-W wasce2PropsPanel.home=" + wasHome + "\n");
        assertEquals(0, status);
        assertEquals("demo", ConfigMgr.get("Ismp.setupTypePanel.setupType"));
        assertEquals("wasce2", ConfigMgr.get("Common.AppServer.productCode"));
        assertEquals("http://demohost:8080", ConfigMgr.get("Common.Site.httpIpName"));
        assertEquals("TrialVersionSite", ConfigMgr.get("Common.Site.name"));
        assertEquals("jdbc/DMHDB", ConfigMgr.get("Common.Database.dataSource"));
        assertEquals(new File(inst, "log").getPath(), ConfigMgr.get("Common.logDir"));
        assertEquals("*", ConfigMgr.get("Common.administrators"));
        String key = ConfigMgr.get("Common.License.key");
        long days = (Long.parseLong(key.substring(40, key.length() - 29), 16) - System.currentTimeMillis()) / 86400000L;
        assertTrue(key, days >= 89 && days <= 90);

        installInto("wdaa");
        run(null, "install", base + "-W setupTypePanel.setupType=wdaa\n-W appServerPanel.value=other\n-W hostPanel.hostName=h\n"
                + "-W appServerOtherPropsPanel.port=7000\n-W appServerOtherPropsPanel.protocol=https\n"
                + "-W createDb2PropsPanel.dbName=NEWDB\n-W createDb2PropsPanel.administrators=adm\n-W sitePanel.name=S\n");
        assertEquals(0, status);
        assertEquals("jdbc:db2:NEWDB", ConfigMgr.get("Common.Database.url"));
        assertEquals("adm", ConfigMgr.get("Common.administrators"));
        assertEquals("https", ConfigMgr.get("Common.WsaaHelpWebApp.protocol"));
        assertEquals("https://h:7000/dmh/index.jsp", dmhUrl("DEFAULT.BASEURL"));
        assertEquals("", ConfigMgr.get("Common.RemoteRequest.hostname"));
        key = ConfigMgr.get("Common.License.key");
        days = (Long.parseLong(key.substring(40, key.length() - 29), 16) - System.currentTimeMillis()) / 86400000L;
        assertTrue(key, days > 365 * 29);

        installInto("scanner");
        run(null, "install", base + "-W setupTypePanel.setupType=scanner\n-W appServerPanel.value=was5\n-W hostPanel.hostName=h\n"
                + "-W was5PropsPanel.home=" + wasHome + "\n-W was5PropsPanel2.nodeName=node5\n"
                + "-W runtimeHostPropsPanel.hostName=rt\n-W runtimeHostPropsPanel.port=9999\n-W existingDb2PropsPanel.dbName=DB\n");
        assertEquals(0, status);
        assertEquals("node5", ConfigMgr.get("Common.AppServer_WAS.nodeName"));
        assertEquals("rt", ConfigMgr.get("Common.WsaaWebApp.hostname"));
        assertEquals("", ConfigMgr.get("Common.WsaaHelpWebApp.hostname"));
        assertEquals("n/a", ConfigMgr.get("Common.MVS.HLQ"));
        assertEquals("http://rt:9999/dmh/index.jsp", dmhUrl("InternetShortcut.URL"));
    }

    @Test
    public void commonCfgRefusesErrorValuesAndMissingKeysWith601() throws Exception {
        String wdaa = "-W setupTypePanel.setupType=wdaa\n-W appServerPanel.value=was6\n-W hostPanel.hostName=h\n"
                + "-W was6PropsPanel.home=" + wasHome + "\n-W createDb2PropsPanel.dbName=DB\n";
        run(null, "install", base + wdaa);
        assertEquals(0, status);
        File common = new File(inst, "config/Common.cfg");
        Files.write(common.toPath(), "[Site]\nname=x\n".getBytes("UTF-8"));
        try {
            installer.productActions[1].install(installer.support);
            fail("missing keys were not reported");
        } catch (ProductException e) {
            assertTrue(e.toString().startsWith("ProductException 601"));
        }
        assertTrue(new String(Files.readAllBytes(common.toPath()), "UTF-8").indexOf("hostName") == -1);

        String printed = run(null, "install", base + wdaa + "-W sitePanel.name=SITE ERROR\n");
        assertEquals(1, status);
        assertTrue(printed, printed.indexOf("Error detected:  [Site.name]=[$W(sitePanel.name)], [SITE ERROR]") != -1);
        assertTrue(printed, printed.indexOf("ProductException 601: Errors occurred while trying to update Common.cfg") != -1);
        assertEquals("", ConfigMgr.get("Common.Site.name"));
        assertEquals("h", ConfigMgr.get("Common.hostName"));
    }

    @Test
    public void saveConfigFailureReachesTheErrorSummary() throws Exception {
        run(null, "install", base + "-W setupTypePanel.setupType=wdaa\n-W appServerPanel.value=was6\n"
                + "-W hostPanel.hostName=h\n-W was6PropsPanel.home=" + wasHome + "\n-W createDb2PropsPanel.dbName=DB\n");
        assertEquals(0, status);
        File common = new File(inst, "config/Common.cfg");
        common.delete();
        common.mkdir();
        try {
            installer.productActions[0].install(installer.support);
            fail("the failed save was not reported");
        } catch (ProductException e) {
            assertTrue(e.toString().startsWith("ProductException 601"));
        }
        assertEquals("true", resolve("$W(errorLoggerAction.errorOccurred)"));
        assertTrue(resolve("$W(errorLoggerAction.errorsString)").indexOf(
                "):</b> Exception caught while trying to save configuration properties") != -1);
    }

    private EnhancedExecAction exec(String command, String arguments, int runtime) throws Exception {
        installer = new ExampleInstaller(null);
        installer.productService.setProductProperty("installLocation", tmp.getRoot().getPath());
        ProductService ps = installer.productService;
        ps.setProductBeanProperty("/product.xml", "enhancedExecAction", "command", command);
        ps.setProductBeanProperty("/product.xml", "enhancedExecAction", "arguments", arguments);
        ps.setProductBeanProperty("/product.xml", "enhancedExecAction", "runtime", String.valueOf(runtime));
        ps.setProductBeanProperty("/product.xml", "enhancedExecAction", "errorMappings", "nothing,boom=It blew up");
        return (EnhancedExecAction) installer.productActions[3];
    }

    private String failure(EnhancedExecAction action) {
        try {
            action.install(installer.support);
            return null;
        } catch (ProductException e) {
            return e.getMessage();
        }
    }

    @Test
    public void commandRunsWhenItsRuntimeSaysAndFailsAsMapped() throws Exception {
        EnhancedExecAction action = exec("sh", "-c;echo done > ran.txt", EnhancedExecAction.UNINSTALL);
        action.install(installer.support);
        action.replace(action, installer.support);
        assertTrue(!new File(tmp.getRoot(), "ran.txt").exists());
        action.uninstall(installer.support);
        assertTrue(new File(tmp.getRoot(), "ran.txt").exists());

        action = exec("sh", "-c;echo boom >&2", EnhancedExecAction.INSTALL);
        String message = failure(action);
        assertTrue(message, message.indexOf("Status=[EXEC FAILED - Error detected in output: It blew up]") != -1);
        action = exec("sh", "-c;echo fine", EnhancedExecAction.ALWAYS);
        assertEquals(null, failure(action));
        assertTrue(!action.errorOccurred);

        action = exec("sh", "-c;echo boom", EnhancedExecAction.INSTALL_AND_REPLACE);
        action.setIgnoreErrors(true);
        assertEquals(null, failure(action));
        assertTrue(action.errorOccurred);
        action = exec("sh", "-c;echo boom", EnhancedExecAction.INSTALL);
        action.setDoPopupErrorDialog(true);
        assertEquals(null, failure(action));

        action = exec("sleep", "30", EnhancedExecAction.INSTALL);
        action.setTimeout(0);
        long start = System.currentTimeMillis();
        assertTrue(failure(action).indexOf("EXEC FAILED - Timed out") != -1);
        assertTrue(System.currentTimeMillis() - start < 10000);
        action = exec("no-such-command-here", "", EnhancedExecAction.INSTALL);
        assertTrue(failure(action).indexOf("EXEC FAILED - IOException") != -1);
    }

    @Test
    public void loadConfigDetectsFromTheRegistryAndPresetsThePanels() throws Exception {
        run(registry(), "install", base + "-W setupTypePanel.setupType=\n");
        assertEquals(1, status);
        assertEquals("IBM HTTP Server", resolve("$C(Common.HttpServer.service)"));
        assertEquals("/opt/ihs", resolve("$C(Common.HttpServer.home)"));
        assertEquals(wasHome + File.separator + "java", resolve("$C(Common.PrereqPaths.javaHome)"));
        assertEquals("was6 http http true", resolve("$W(appServerPanel.value) $W(was6PropsPanel.protocol) "
                + "$W(runtimeHostPropsPanel.protocol) $W(distAssetsPanel.enableDistAssets)"));
        assertEquals("dflt unknown", resolve("$C(Common.absent,dflt) $C(Common.absent)"));

        run(write("noversions.txt", "[Software\\IBM\\HTTP Server]\n[Software\\IBM\\WebSphere Application Server\\6.1]\n"
                + "MajorVersion=6\nInstallLocation=" + wasHome + "\n").getPath(), "install", base + "-W setupTypePanel.setupType=\n");
        assertEquals("was6 ", resolve("$W(appServerPanel.value) $C(Common.HttpServer.home)"));

        String printed = run(null, "install", base + "-W setupTypePanel.setupType=\n");
        assertTrue(printed, printed.indexOf("[err] com.ibm.wsaa.install.wbeans.WdzInfoAction: wdzInfoAction: "
                + "com.installshield.wizard.service.ServiceException") != -1);
        assertEquals("was5 ", resolve("$W(appServerPanel.value) $C(Common.AppServer.home)"));

        Wizard bare = new Wizard();
        bare.getServices().putService("productService", new ProductService(bare.getServices()));
        LoadConfigAction load = new LoadConfigAction();
        load.setInstallDir(inst.getPath());
        bare.add("loadConfigAction", load);
        bare.add("setupTypePanel", new UserInputPanel(new UserInputField[] {new UserInputField("other", "", null, null)}));
        out.reset();
        PrintStream oldErr = System.err;
        System.setErr(new PrintStream(out, true));
        try {
            load.execute(new WizardBeanEvent());
        } finally {
            System.setErr(oldErr);
        }
        assertTrue(out.toString(), out.toString().indexOf("[1]-Could not find field [setupType] on wizard panel [setupTypePanel]\n"
                + "[2]-Could not find wizard panel [appServerPanel]") != -1);
    }

    @Test
    public void javaBelowThePrereqEndsTheInstallWithStatus1() throws Exception {
        File options = write("old.txt", base + "-W javaVersionValidationAction.prereqVersion=99\n");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "example.ExampleInstaller", options.getPath(), "install").redirectErrorStream(true).start();
        String printed = new String(readAll(p), "UTF-8");
        assertEquals(printed, 1, p.waitFor());
        assertTrue(printed, printed.indexOf("This install must be run with JRE version 99 or later.") != -1);
        assertTrue(!new File(inst, "config").exists());

        String version = System.getProperty("java.version");
        System.setProperty("java.version", "1.8.0_292");
        try {
            run(null, "install", base + "-W javaVersionValidationAction.prereqVersion=1.8.0\n-W setupTypePanel.setupType=\n");
        } finally {
            System.setProperty("java.version", version);
        }
        assertEquals(1, status);
        assertTrue(out.toString(), out.toString().indexOf("Validation error: ") != -1);
    }

    private static byte[] readAll(Process p) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = p.getInputStream().read(buf)) != -1) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }
}
