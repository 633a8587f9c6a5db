package com.ibm.wsaa.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One configuration file of '#' comments, "key=value" lines and "[Section]" headers. A key is
 * named "key" before the first section and "Section.key" inside one, split at the last dot.
 * Updates keep the other lines, their order and comments.
 */
public class ConfigFile {

    private String path;

    /**
     * The file's lines without their line breaks.
     */
    private List lines = new ArrayList();

    /**
     * Reads the file. A missing file is an empty configuration that save() creates.
     */
    public ConfigFile(String path) {
        this.path = path;
        if (!new File(path).exists()) {
            return;
        }
        try {
            FileContents fc = new FileContents();
            fc.readFile(path, null);
            String text = fc.getContents();
            if (text.length() > 0) {
                String[] split = text.split("\n", -1);
                // A final line break gives no extra empty line.
                int count = text.endsWith("\n") ? split.length - 1 : split.length;
                for (int i = 0; i < count; i++) {
                    lines.add(split[i]);
                }
            }
        } catch (IOException e) {
            throw new ConfigRuntimeException("Could not read configuration file [" + path + "]: " + e, e);
        }
    }

    //========================================================================
    // getValues
    //========================================================================
    /**
     * Returns every key with its value as stored, in file order.
     */
    public Map getValues() {
        Map values = new OrderedMap();
        String section = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.get(i)).trim();
            if (isSection(line)) {
                section = sectionName(line);
            } else if (isEntry(line)) {
                String key = keyOf(line);
                values.put(section == null ? key : section + "." + key, line.substring(line.indexOf('=') + 1).trim());
            }
        }
        return values;
    }

    //========================================================================
    // setValue
    //========================================================================
    /**
     * Replaces the value of key in place. A missing key is added to its section, and a missing
     * section at the end of the file, when create is true; when it is false a missing key throws
     * ConfigRuntimeException.
     */
    public void setValue(String key, String value, boolean create) {
        String section = sectionOf(key);
        String name = nameOf(key);
        int index = indexOf(section, name);
        String line = name + "=" + value;
        if (index != -1) {
            lines.set(index, line);
            return;
        }
        if (!create) {
            throw new ConfigRuntimeException("Could not locate key [" + key + "] in [" + path + "]");
        }
        // Insert after the last line of the section that is not blank or a comment.
        int insertAt = -1;
        String current = null;
        boolean found = section == null;
        for (int i = 0; i < lines.size(); i++) {
            String trimmed = ((String) lines.get(i)).trim();
            if (isSection(trimmed)) {
                current = sectionName(trimmed);
                if (section != null && section.equals(current)) {
                    found = true;
                    insertAt = i + 1;
                }
            } else if (trimmed.length() > 0 && !trimmed.startsWith("#") && equal(section, current)) {
                insertAt = i + 1;
            }
        }
        if (!found) {
            lines.add("[" + section + "]");
            lines.add(line);
        } else if (insertAt == -1) {
            lines.add(0, line);
        } else {
            lines.add(insertAt, line);
        }
    }

    //========================================================================
    // removeValue
    //========================================================================
    /**
     * Drops the key's line. An absent key is no error.
     */
    public void removeValue(String key) {
        int index = indexOf(sectionOf(key), nameOf(key));
        if (index != -1) {
            lines.remove(index);
        }
    }

    //========================================================================
    // save
    //========================================================================
    public void save() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            sb.append(lines.get(i)).append('\n');
        }
        try {
            FileContents fc = new FileContents();
            fc.setContents(sb);
            fc.saveFile(path, null);
        } catch (IOException e) {
            throw new ConfigRuntimeException("Could not save configuration file [" + path + "]: " + e, e);
        }
    }

    //========================================================================
    // Helpers
    //========================================================================
    private int indexOf(String section, String name) {
        String current = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.get(i)).trim();
            if (isSection(line)) {
                current = sectionName(line);
            } else if (isEntry(line) && equal(section, current) && keyOf(line).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String sectionOf(String key) {
        int dot = key.lastIndexOf('.');
        return dot == -1 ? null : key.substring(0, dot);
    }

    private static String nameOf(String key) {
        return key.substring(key.lastIndexOf('.') + 1);
    }

    private static boolean isSection(String line) {
        return line.startsWith("[") && line.endsWith("]");
    }

    private static String sectionName(String line) {
        return line.substring(1, line.length() - 1).trim();
    }

    private static boolean isEntry(String line) {
        return !line.startsWith("#") && line.indexOf('=') != -1;
    }

    private static String keyOf(String entry) {
        return entry.substring(0, entry.indexOf('=')).trim();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
