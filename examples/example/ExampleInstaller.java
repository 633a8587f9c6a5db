/*
 * Builds an installer in code and runs it from a text options file. The constructor registers the
 * services, the wizard actions, the user input panels and the product actions, and sets their
 * properties. run then applies the options file and prints what each bean's build step adds. It
 * executes the first three wizard actions, shows the panels that isShown selects, executes the
 * fourth wizard action, and calls install, replace or uninstall on every product action in array
 * order. The action arrays and their id arrays are parallel and read by position, so the casts in
 * the constructor and run depend on fixed slots.
 */
package example;

import com.ibm.wsaa.install.pbeans.CommonCfgUpdateAction;
import com.ibm.wsaa.install.pbeans.DmhUrlUpdateAction;
import com.ibm.wsaa.install.pbeans.EnhancedExecAction;
import com.ibm.wsaa.install.pbeans.SaveConfigAction;
import com.ibm.wsaa.install.validators.IsNotEmptyValidator;
import com.ibm.wsaa.install.validators.IsValidWasHomeValidator;
import com.ibm.wsaa.install.validators.LengthValidator;
import com.ibm.wsaa.install.wbeans.ErrorLoggerAction;
import com.ibm.wsaa.install.wbeans.JavaVersionValidationAction;
import com.ibm.wsaa.install.wbeans.LoadConfigAction;
import com.ibm.wsaa.install.wbeans.SaveIsmpConfigAction;
import com.ibm.wsaa.install.wbeans.WdzInfoAction;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.WizardServices;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputFieldValidator;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part: lists the installer beans in the order an installer project would, with
 * their properties, and runs them on the framework stand-in in stubs/.
 * 
 * java -cp target/classes example.ExampleInstaller <options file> [install|replace|uninstall] [registry file]
 * 
 * The options file has one setting a line: "-W bean.property=value" sets a panel's field or a
 * wizard bean's property, "-P name=value" a product property and "-P beanId.property=value" a
 * product bean's property (a list property takes its parts separated by ';').
 */
public class ExampleInstaller {

    /**
     * Relative paths that layProductFiles copies from the classpath resources under /product/;
     * each path names both the resource and its target under the install location.
     */
    private static final String[] PRODUCT_FILES = {"config/Common.cfg", "bin/dmh.url"};

    public Wizard wizard = new Wizard();
    /**
     * Built on the wizard's own services object, and the constructor registers it there as
     * "productService", so both sides share one service registry.
     */
    public ProductService productService = new ProductService(wizard.getServices());

    /**
     * The constructor casts by index, and run executes indexes 0 to 2 before the panels and index
     * 3 after them, so a reorder here must be matched in wizardActionIds, the casts and run.
     */
    public WizardAction[] wizardActions = {
        new JavaVersionValidationAction(), new WdzInfoAction(), new LoadConfigAction(),
        new SaveIsmpConfigAction(), new ErrorLoggerAction()
    };
    /**
     * Parallel to wizardActions: id i is what wizardActions[i] is added under, so it is also the
     * bean id that "-W id.property=value" lines and $W(id.property) references name.
     */
    public String[] wizardActionIds = {
        "javaVersionValidationAction", "wdzInfoAction", "loadConfigAction", "saveIsmpConfigAction", "errorLoggerAction"
    };
    /**
     * Filled by the constructor in the order run shows them; setupTypePanel and appServerPanel
     * come first because isShown reads their answers for every later panel.
     */
    public UserInputPanel[] panels;

    /**
     * run calls each action in this order, and index 3 must stay the EnhancedExecAction because
     * both the constructor and run cast it.
     */
    public ProductAction[] productActions = {
        new SaveConfigAction(), new CommonCfgUpdateAction(), new DmhUrlUpdateAction(), new EnhancedExecAction()
    };
    /**
     * Parallel to productActions; an options line "-P id.property=value" reaches a bean only when
     * productService.hasProductBean(id) accepts this id.
     */
    public String[] productActionIds = {
        "SaveConfigAction", "commonCfgUpdateAction", "dmhUrlUpdateAction", "enhancedExecAction"
    };

    /**
     * One support object serves every product action call, so after the loop run reads the
     * combined progress from it.
     */
    public ProductActionSupport support = new ProductActionSupport();

    public ExampleInstaller(String registryFile) throws Exception {
        wizard.getServices().putService("productService", productService);
        // With no registry file, no win32RegistryService is registered at all.
        if (registryFile != null) {
            wizard.getServices().putService("win32RegistryService", new Win32RegistryService(registryFile));
        }
        // Assumes wizardActionIds has at least as many entries as wizardActions; a shorter id
        // array throws ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < wizardActions.length; i++) {
            wizard.add(wizardActionIds[i], wizardActions[i]);
        }
        ((JavaVersionValidationAction) wizardActions[0]).setPrereqVersion("1.5");
        ((LoadConfigAction) wizardActions[2]).setInstallDir("$P(installLocation)");
        ((SaveIsmpConfigAction) wizardActions[3]).setInstallDir("$P(installLocation)");

        // Each helper call creates new field objects, so the was5 and was6 panels share field
        // layouts but no field instances. Defaults are reference strings such as $C(...) and
        // $P(installLocation), passed to the fields as written.
        panels = new UserInputPanel[] {
            panel("setupTypePanel", new UserInputField[] {field("setupType", "", new IsNotEmptyValidator())}),
            panel("appServerPanel", new UserInputField[] {field("value", "", new IsNotEmptyValidator())}),
            panel("hostPanel", new UserInputField[] {field("hostName", "$C(Common.hostName)", new IsNotEmptyValidator())}),
            panel("was5PropsPanel", wasPropsFields()),
            panel("was5PropsPanel2", wasPropsFields2()),
            panel("was5PropsPanel3", new UserInputField[] {field("service", "$C(Common.AppServer.service,)")}),
            panel("was6PropsPanel", wasPropsFields()),
            panel("was6PropsPanel2", wasPropsFields2()),
            panel("was6PropsPanel3", new UserInputField[] {field("service", "$C(Common.AppServer.service,)")}),
            panel("wasce2PropsPanel", new UserInputField[] {
                field("home", "$C(Common.AppServer.home)", new IsValidWasHomeValidator()),
                field("port", "$C(Common.AppServer.port,8080)")}),
            panel("appServerOtherPropsPanel", new UserInputField[] {
                field("port", "$C(Common.AppServer.port,)"), field("protocol", "http")}),
            panel("createDb2PropsPanel", db2Fields()),
            panel("existingDb2PropsPanel", db2Fields()),
            panel("sitePanel", new UserInputField[] {
                field("name", "$C(Common.Site.name,)"), field("desc", "$C(Common.Site.description,)")}),
            panel("miscDirsPanel", new UserInputField[] {
                field("logDir", "$C(Common.logDir,$P(installLocation)/log)"),
                field("tempDir", "$C(Common.tempDir,$P(installLocation)/temp)")}),
            panel("prereqSoftwareDirsPanel", new UserInputField[] {
                field("javaHome", "$C(Common.PrereqPaths.javaHome,)"), field("db2Home", "$C(Common.PrereqPaths.db2Home,)")}),
            panel("remoteRemoteRequestPanel", new UserInputField[] {
                field("hostName", "$C(Common.RemoteRequest.hostname,)", new IsNotEmptyValidator()),
                field("protocol", "http"), field("port", "$C(Common.RemoteRequest.port,)"),
                field("webPath", "$C(Common.RemoteRequest.webPath,)"), field("mvsHlq", "$C(Common.MVS.HLQ,)")}),
            panel("runtimeHostPropsPanel", new UserInputField[] {
                field("hostName", "$C(Common.WsaaWebApp.hostname,)", new IsNotEmptyValidator()),
                field("protocol", "http"), field("port", "$C(Common.WsaaWebApp.port,)")}),
            panel("distAssetsPanel", new UserInputField[] {field("enableDistAssets", "true")}),
        };

        // Registered under the parallel ids before the properties are set, so options lines
        // applied later in run can override these values.
        for (int i = 0; i < productActions.length; i++) {
            productService.addProductBean(productActionIds[i], productActions[i]);
        }
        ((SaveConfigAction) productActions[0]).setConfigsToSave("Common");
        ((CommonCfgUpdateAction) productActions[1]).setInstallDir("$P(installLocation)");
        ((DmhUrlUpdateAction) productActions[2]).setInstallDir("$P(installLocation)");
        // Runs ls with arguments config and bin in the install location, the two directories that
        // layProductFiles fills before the product actions run.
        EnhancedExecAction exec = (EnhancedExecAction) productActions[3];
        exec.setActive(true);
        exec.setRuntime(EnhancedExecAction.INSTALL_AND_REPLACE);
        exec.setDescription("List the installed product files");
        exec.setStatusDetail("Checking the installed files...");
        exec.setCommand("ls");
        exec.setArguments(new String[] {"config", "bin"});
        exec.setLocation("$P(installLocation)");
        exec.setErrorMappings(new String[] {"No such file,cannot access=Product files are missing"});
        exec.setTimeout(60);
        exec.setEstimatedTimeToRun(5);
        exec.setLogStdout(true);
        exec.setLogStderr(true);
        exec.setPopupErrorMessage("The installed product files could not be listed.");
    }

    //========================================================================
    // Panels
    //========================================================================
    private UserInputPanel panel(String id, UserInputField[] fields) {
        // Adding the panel to the wizard lets run send "-W id.field=value" lines to panelEntries,
        // since that branch tests wizard.getBean(id) instanceof UserInputPanel.
        UserInputPanel panel = new UserInputPanel(fields);
        wizard.add(id, panel);
        return panel;
    }

    private static UserInputField field(String name, String defaultValue) {
        // No validator and a null fourth argument; only db2Fields passes a fourth argument, "1-8",
        // with its LengthValidator.
        return new UserInputField(name, defaultValue, null, null);
    }

    private static UserInputField field(String name, String defaultValue, UserInputFieldValidator validator) {
        return new UserInputField(name, defaultValue, validator, null);
    }

    /**
     * Home, port and protocol for the was5 and was6 panels; wasce2PropsPanel has its own list with
     * port default 8080 and no protocol.
     */
    private static UserInputField[] wasPropsFields() {
        return new UserInputField[] {
            field("home", "$C(Common.AppServer.home)", new IsValidWasHomeValidator()),
            field("port", "$C(Common.AppServer.port,9080)"), field("protocol", "http")};
    }

    private static UserInputField[] wasPropsFields2() {
        return new UserInputField[] {
            field("nodeName", "$C(Common.AppServer_WAS.nodeName,)"),
            field("appServerName", "$C(Common.AppServer_WAS.appServerName,server1)"),
            field("username", "$C(Common.AppServer_WAS.username,)"),
            field("password", "$C(Common.AppServer_WAS.password,)")};
    }

    private static UserInputField[] db2Fields() {
        return new UserInputField[] {
            field("administrators", "$C(Common.administrators,)"),
            new UserInputField("dbName", "$C(Common.Database.name,)", new LengthValidator(), "1-8"),
            field("dbSchema", "$C(Common.Database.schema,)"), field("username", "$C(Common.Database.username,)"),
            field("password", "$C(Common.Database.password,)"), field("encoding", "$C(Common.Database.encoding,UTF-8)")};
    }

    /**
     * A panel is shown when the product actions use its values for the chosen setup type and
     * app server.
     */
    private boolean isShown(String id) {
        // Reads answers from panels already shown, since both panels come before any panel this
        // method is asked about.
        String setupType = wizard.getServices().resolveString("$W(setupTypePanel.setupType)");
        String appServer = wizard.getServices().resolveString("$W(appServerPanel.value)");
        // Strips a trailing PropsPanel, PropsPanel2 or PropsPanel3 to get the server name to
        // compare: was6PropsPanel2 gives "was6" and wasce2PropsPanel gives "wasce2".
        String serverPanel = id.replaceAll("PropsPanel[23]?$", "");
        if (id.equals("was5PropsPanel3") || id.equals("was6PropsPanel3")) {
            // The third panels also require CommonCfgUpdateAction.isWindowsPlatform() to be true.
            return appServer.equalsIgnoreCase(serverPanel) && CommonCfgUpdateAction.isWindowsPlatform();
        }
        // With app server answer "WAS6", was6PropsPanel and was6PropsPanel2 match, because the
        // comparison ignores case.
        if (id.endsWith("PropsPanel") || id.endsWith("PropsPanel2")) {
            if (id.startsWith("appServerOther")) {
                return appServer.equalsIgnoreCase("other");
            }
            if (id.startsWith("was")) {
                return appServer.equalsIgnoreCase(serverPanel);
            }
        }
        // createDb2PropsPanel, existingDb2PropsPanel and runtimeHostPropsPanel also end in
        // PropsPanel but start with neither prefix, so they fall through to these checks.
        if (id.equals("createDb2PropsPanel")) {
            return setupType.equals("wdaa");
        }
        if (id.equals("existingDb2PropsPanel")) {
            // With "wdaa" the create panel shows, with "demo" neither DB2 panel shows, and with
            // any other setup type the existing panel shows.
            return !setupType.equals("demo") && !setupType.equals("wdaa");
        }
        if (id.equals("sitePanel") || id.equals("miscDirsPanel")) {
            return !setupType.equals("demo");
        }
        if (id.equals("remoteRemoteRequestPanel") || id.equals("distAssetsPanel")) {
            return setupType.equals("runtime");
        }
        if (id.equals("runtimeHostPropsPanel")) {
            return setupType.equals("scanner");
        }
        // Every other panel is always shown, including setupTypePanel, appServerPanel, hostPanel
        // and prereqSoftwareDirsPanel.
        return true;
    }

    //========================================================================
    // run
    //========================================================================
    /**
     * Runs the build, the wizard and the product operation (install, replace or uninstall) and
     * returns the exit status.
     */
    public int run(String optionsFile, String operation) throws Exception {
        // Maps "panelId.field" to a value; each shown panel receives the whole map.
        Map panelEntries = new HashMap();
        List lines = Files.readAllLines(new File(optionsFile).toPath());
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.get(i)).trim();
            int eq = line.indexOf('=');
            // Skips short lines, '#' comments and lines without '='. Only the first two characters
            // are dropped as the prefix, so any line not starting with -P is handled as a -W line.
            if (line.length() < 3 || line.startsWith("#") || eq == -1) {
                continue;
            }
            // For "-W hostPanel.hostName=myhost", name is "hostPanel.hostName", beanId "hostPanel"
            // and value "myhost".
            String name = line.substring(2, eq).trim();
            String value = line.substring(eq + 1).trim();
            int dot = name.indexOf('.');
            // With no dot, beanId is empty and name.substring(dot + 1) is the whole name. So "-P
            // installLocation=/x" sets a product property, while "-P
            // dmhUrlUpdateAction.installDir=/x" sets a bean property.
            String beanId = dot == -1 ? "" : name.substring(0, dot);
            if (line.startsWith("-P") && productService.hasProductBean(beanId)) {
                productService.setProductBeanProperty("/product.xml", beanId, name.substring(dot + 1), value);
            } else if (line.startsWith("-P")) {
                productService.setProductProperty(name, value);
            } else if (wizard.getBean(beanId) instanceof UserInputPanel) {
                panelEntries.put(name, value);
            } else if (wizard.getBean(beanId) != null) {
                WizardServices.setBeanProperty(wizard.getBean(beanId), name.substring(dot + 1), value);
            }
        }

        System.out.println("=== Build: what the installer must carry");
        // Each bean adds its needs to a shared builder, and the builders' text is printed after
        // both loops.
        WizardBuilderSupport wizardBuild = new WizardBuilderSupport();
        for (int i = 0; i < wizardActions.length; i++) {
            wizardActions[i].build(wizardBuild);
        }
        ProductBuilderSupport productBuild = new ProductBuilderSupport();
        for (int i = 0; i < productActions.length; i++) {
            productActions[i].build(productBuild);
        }
        System.out.println("Wizard beans:\n" + wizardBuild + "\nProduct beans:\n" + productBuild);

        System.out.println("=== Wizard");
        // One event object is passed to every wizard action execute call.
        WizardBeanEvent event = new WizardBeanEvent();
        for (int i = 0; i < 3; i++) {
            wizardActions[i].execute(event);
        }
        for (int i = 0; i < panels.length; i++) {
            // isShown is checked just before each panel, so it sees the answers of earlier panels.
            // A panel whose show returns false ends run with status 1, before any product file is
            // laid or any action runs.
            if (isShown(panels[i].getBeanId()) && !panels[i].show(panelEntries)) {
                return 1;
            }
        }
        // The fourth wizard action runs only after every shown panel has been accepted.
        wizardActions[3].execute(event);

        System.out.println("=== Product " + operation);
        int status = 0;
        EnhancedExecAction exec = (EnhancedExecAction) productActions[3];
        // Any operation other than install or replace takes the uninstall estimate, just as the
        // loop below handles it with uninstall.
        long estimate = operation.equals("install") ? exec.getEstimatedTimeToInstall()
            : operation.equals("replace") ? exec.getEstimatedTimeToReplace() : exec.getEstimatedTimeToUninstall();
        try {
            // The product files are copied before the actions run, so the exec action's ls finds
            // config and bin; uninstall copies nothing.
            if (!operation.equals("uninstall")) {
                layProductFiles(productService.getProductProperty("installLocation"));
            }
            for (int i = 0; i < productActions.length; i++) {
                if (operation.equals("install")) {
                    productActions[i].install(support);
                } else if (operation.equals("replace")) {
                    // replace passes each action as its own previous bean.
                    productActions[i].replace(productActions[i], support);
                } else {
                    productActions[i].uninstall(support);
                }
            }
        } catch (ProductException e) {
            System.out.println(e);
            status = 1;
        }
        System.out.println("Progress: " + support.getOperationState().getProgress() + " of " + estimate);

        // Reads the error logger's flag and text through $W references.
        if (wizard.getServices().resolveString("$W(errorLoggerAction.errorOccurred)").equals("true")) {
            System.out.println("Errors:" + wizard.getServices().resolveString("$W(errorLoggerAction.errorsString)"));
        }
        return status;
    }

    /**
     * Creates missing parent directories and overwrites an existing target, so a replace run lays
     * the same files again.
     */
    private static void layProductFiles(String installLocation) throws Exception {
        for (int i = 0; i < PRODUCT_FILES.length; i++) {
            File target = new File(installLocation, PRODUCT_FILES[i]);
            target.getParentFile().mkdirs();
            InputStream in = ExampleInstaller.class.getResourceAsStream("/product/" + PRODUCT_FILES[i]);
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();
        }
    }

    /**
     * With no operation given, it defaults to install; the optional third argument is the registry
     * file. Exit status is 2 for usage errors, otherwise whatever run returns.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ExampleInstaller <options file> [install|replace|uninstall] [registry file]");
            System.exit(2);
        }
        ExampleInstaller installer = new ExampleInstaller(args.length > 2 ? args[2] : null);
        System.exit(installer.run(args[0], args.length > 1 ? args[1] : "install"));
    }
}
