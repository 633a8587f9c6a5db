/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.wizard.platform.win32;

import com.installshield.wizard.service.ServiceException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A registry read from a text file of "[Key\Path]" lines, each followed by its "name=value"
 * lines; the subkeys follow from the paths. Key paths and value names ignore case, as the
 * registry does, and the hive number is not used.
 */
public class Win32RegistryService {

    /**
     * Lower-case key path to its values (lower-case name to value), in file order.
     */
    private Map keys = new LinkedHashMap();
    private Map keyNames = new HashMap();

    public Win32RegistryService(String file) throws IOException {
        Map values = null;
        List lines = Files.readAllLines(Paths.get(file));
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.get(i)).trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                String key = line.substring(1, line.length() - 1);
                values = new HashMap();
                keys.put(key.toLowerCase(), values);
                keyNames.put(key.toLowerCase(), key);
            } else if (values != null && line.indexOf('=') != -1) {
                values.put(line.substring(0, line.indexOf('=')).trim().toLowerCase(), line.substring(line.indexOf('=') + 1).trim());
            }
        }
    }

    public boolean keyExists(int hive, String key) throws ServiceException {
        String k = key.toLowerCase();
        for (Iterator it = keys.keySet().iterator(); it.hasNext();) {
            String path = (String) it.next();
            if (path.equals(k) || path.startsWith(k + "\\")) {
                return true;
            }
        }
        return false;
    }

    public boolean valueExists(int hive, String key, String name) throws ServiceException {
        Map values = (Map) keys.get(key.toLowerCase());
        return values != null && values.containsKey(name.toLowerCase());
    }

    /**
     * Returns the value, or null when the key or the value is missing.
     */
    public String getStringValue(int hive, String key, String name, boolean expand) throws ServiceException {
        Map values = (Map) keys.get(key.toLowerCase());
        return values == null ? null : (String) values.get(name.toLowerCase());
    }

    public String[] getSubkeyNames(int hive, String key) throws ServiceException {
        String prefix = key.toLowerCase() + "\\";
        List names = new ArrayList();
        for (Iterator it = keys.keySet().iterator(); it.hasNext();) {
            String path = (String) it.next();
            if (path.startsWith(prefix)) {
                String rest = ((String) keyNames.get(path)).substring(prefix.length());
                String name = rest.indexOf('\\') == -1 ? rest : rest.substring(0, rest.indexOf('\\'));
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }
}
