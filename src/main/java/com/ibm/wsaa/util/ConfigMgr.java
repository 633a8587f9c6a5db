package com.ibm.wsaa.util;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The program's one configuration: every "*.cfg" file of a directory, "Name.cfg" giving the keys
 * "Name.key" and "Name.Section.key". A value may refer to another as $C{File.Section.key}; get
 * gives it with such references replaced and the escapes \\ and \$ undone.
 */
public class ConfigMgr {

    private static final char[] ESCAPED_CHARS = new char[] {'\\', '$'};

    private static String dir;

    /**
     * Every key with its value as stored.
     */
    private static Hashtable values = new Hashtable();

    //========================================================================
    // load
    //========================================================================
    /**
     * Reads every "*.cfg" file in dir, replacing whatever was loaded before.
     */
    public static synchronized void load(String dir) {
        ConfigMgr.dir = dir;
        Hashtable loaded = new Hashtable();
        File[] files = new File(dir).listFiles();
        if (files == null) {
            throw new ConfigRuntimeException("Could not read configuration directory [" + dir + "]");
        }
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (files[i].isFile() && name.endsWith(".cfg")) {
                String prefix = name.substring(0, name.length() - ".cfg".length()) + ".";
                Map fileValues = new ConfigFile(files[i].getPath()).getValues();
                for (Iterator it = fileValues.keySet().iterator(); it.hasNext();) {
                    String key = (String) it.next();
                    loaded.put(prefix + key, fileValues.get(key));
                }
            }
        }
        values = loaded;
    }

    /**
     * Reads the last loaded directory again.
     */
    public static void reload() {
        load(dir);
    }

    //========================================================================
    // get
    //========================================================================
    public static String get(String key) {
        String value = (String) values.get(key);
        return value == null ? null : StringUtils.unEscapeChars(resolveRefs(value), ESCAPED_CHARS);
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Returns every key, resolved as get gives it, or as stored when resolve is false.
     */
    public static Hashtable getAllValues(boolean resolve) {
        Hashtable all = new Hashtable();
        for (Iterator it = values.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            all.put(key, resolve ? get(key) : values.get(key));
        }
        return all;
    }

    //========================================================================
    // set
    //========================================================================
    /**
     * Changes the value and saves it to "Name.cfg" in the loaded directory. create is as in
     * ConfigFile.setValue, and with it a missing file is created.
     */
    public static synchronized void set(String key, String value, boolean create) {
        int dot = key.indexOf('.');
        if (dir == null || dot == -1) {
            throw new ConfigRuntimeException("Could not locate key [" + key + "]");
        }
        ConfigFile cf = new ConfigFile(dir + "/" + key.substring(0, dot) + ".cfg");
        cf.setValue(key.substring(dot + 1), value, create);
        cf.save();
        values.put(key, value);
    }

    //========================================================================
    // resolveRefs
    //========================================================================
    /**
     * Replaces each $C{key} that no backslash escapes with the stored value of key, itself
     * resolved. An unknown key stays as it is.
     */
    private static String resolveRefs(String value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int close = value.startsWith("$C{", i) ? value.indexOf('}', i) : -1;
            if (c == '\\' && i + 1 < value.length()) {
                sb.append(c).append(value.charAt(++i));
            } else if (close != -1 && values.containsKey(value.substring(i + 3, close))) {
                sb.append(resolveRefs((String) values.get(value.substring(i + 3, close))));
                i = close;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
