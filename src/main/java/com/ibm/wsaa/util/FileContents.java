package com.ibm.wsaa.util;

import com.ibm.wsaa.util.vars.VarResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utility class that provides functionality concerning the reading, parsing,
 * and saving of file contents.
 */
public class FileContents {

    private StringBuffer contents = new StringBuffer();

    /**
     * Set only by readFile(String, String). saveFile falls back to it when given a null path, and
     * insertVars names it in its error message.
     */
    private String filename;
    /**
     * Encoding of the last read, or null for the platform default. saveFile reuses it when called
     * with a null encoding.
     */
    private String encoding;

    /**
     * If you read a file and the capacity of the StringBuffer exceeds this,
     * create a new StringBuffer.
     */
    int maxReuseCapacity = 100000;

    /**
     * Reads the specified file and saves the contents in the internal buffer.
     * 
     * @param filename
     *            absolute path to the file
     * @param encoding
     *            file encoding (null = platform default)
     * @throws IOException
     */
    public void readFile(String filename, String encoding) throws IOException {
        // Stored before the file is opened, so it holds the new name even if opening throws.
        this.filename = filename;
        FileInputStream in = new FileInputStream(filename);
        try {
            readFile(in, encoding);
        } finally {
            in.close();
        }
    }

    /**
     * Reads from the specified InputStream and saves the contents in the
     * internal buffer.
     * 
     * @param inputStream
     *            InputStream to read from
     * @param encoding
     *            file encoding (null = platform default)
     * @throws IOException
     */
    public void readFile(InputStream inputStream, String encoding) throws IOException {
        this.encoding = encoding;

        // For efficiency, don't recreate the StringBuffer unless necessary
        if (contents.capacity() > maxReuseCapacity) {
            // A buffer whose capacity has grown past maxReuseCapacity is dropped, so one large
            // read doesn't keep its memory for later small reads.
            contents = new StringBuffer();
        } else {

            // Reset the contents of the buffer
            contents.setLength(0);
        }

        InputStreamReader fr = null;

        // If we don't know the encoding already, default it to the current platform
        if (encoding == null) {
            fr = new InputStreamReader(inputStream);
        } else {
            fr = new InputStreamReader(inputStream, encoding);
        }

        BufferedReader in = new BufferedReader(fr);

        // Reads in chunks of up to 1000 chars. Only numRead chars are appended, since the last
        // chunk is usually shorter.
        char[] buf = new char[1000];
        int numRead = 0;
        while ((numRead = in.read(buf, 0, buf.length)) != -1) {
            contents.append(buf, 0, numRead);
        }

        // After a successful read the caller's stream is closed and cannot be read again.
        inputStream.close(); // OK to close inputStream
    }

    /**
     * Saves the value stored internally in the buffer to the specified file.
     * 
     * @param path
     *            absolute path to the file
     * @param encoding
     *            file encoding (null = platform default)
     * @throws IOException
     */
    public void saveFile(String path, String encoding) throws IOException {

        // A null path writes back to the file last read through readFile(String, String).
        if (path == null) {
            path = this.filename;
        }

        File file = new File(path).getAbsoluteFile();
        if (file.exists()) {
            file.delete();
        }

        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            // Missing parent directories are created so that writing to a new location succeeds.
            parentFile.mkdirs();
        }

        OutputStream fos = new FileOutputStream(path, false);
        try {
            OutputStreamWriter out = null;

            // If we don't know the encoding already, default it to the read in contents
            if (encoding == null && this.encoding != null) {
                // The encoding used is the argument first, then the encoding of the last read, then
                // the platform default.
                out = new OutputStreamWriter(fos, this.encoding);
            } else if (encoding == null) {
                out = new OutputStreamWriter(fos);
            } else {
                out = new OutputStreamWriter(fos, encoding);
            }

            // Write the contents to the file
            out.write(getContents());

            // The writer buffers encoded bytes itself. Flushing it before closing fos is what gets
            // them into the file.
            out.flush();
            fos.flush();
        } finally {
            fos.close(); // OK to close fos
        }
    }

    /**
     * Returns the buffer.
     */
    public String getContents() {
        // Returns a String copy, so later changes to the buffer don't affect it.
        return contents.substring(0, contents.length());
    }

    public StringBuffer getContentsBuffer() {
        // Returns the live buffer. insertVars(VarResolver) and small reads refill it in place, but
        // insertVars(String, ...), evaluateCommands and large reads install a new buffer. After
        // that, this reference no longer reflects the contents.
        return contents;
    }

    public void setContents(StringBuffer buffer) {
        // The given buffer is stored, not copied, so the caller and this object share it.
        contents = buffer;
    }

    public void insertVars(VarResolver varResolver) throws Exception {

        String contentsAsString = contents.toString();
        
        String result = varResolver.resolveString(contentsAsString);

        // The buffer is cleared only after resolveString returns, so an exception there leaves the
        // contents unchanged. The same buffer object is kept.
        contents.setLength(0);
        contents.append(result);
    }

    /**
     * Inserts the configuration properties stored in the ResourceBundle into the
     * Strings located between "$prefix{"  and "}".  If the bundle contains more keys
     * then are used inside a '${}', or if there are keys inside a $$prefix${} that 
     * aren't in the bundle, then a RuntimeException is thrown. Returns an int with the number
     * of replacements made.
     */
    public int insertVars(String prefix, ResourceBundle bundle, boolean throwExceptionIfNoVarFoundInMap, boolean throwExceptionIfMapVarNotUsed) {

        // If the specified bundle was not loaded, do nothing
        if (bundle == null) {
            return 0;
        }

        Map propertiesMap = new HashMap();

        // Get all values out of the ResourceBundle and place into a Map
        Enumeration enumeration = bundle.getKeys();

        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            // Values are trimmed. getKeys also yields keys inherited from parent bundles.
            propertiesMap.put(key, bundle.getString(key).trim());
        }

        return insertVars(prefix, propertiesMap, throwExceptionIfNoVarFoundInMap, throwExceptionIfMapVarNotUsed);
    }

    /**
     * Inserts the properties of the Map at the time the method is called into the 
     * Strings located between "$prefix{"  and "}".  If the contents contains more keys
     * then are used inside a '${}', or if there are keys inside a $${} that aren't in the 
     * properties file, then a RuntimeException is thrown. Returns an int with the number
     * of replacements made. 
     * 
     * @return number of replacements made
     */
    public int insertVars(String prefix, Map map, boolean throwExceptionIfNoVarFoundInMap, boolean throwExceptionIfMapVarNotUsed) {
        int numReplacements = 0;
        Set notUsedInContents = new HashSet();
        Set notFoundInMap = new HashSet();

        // If we are reporting Configuration properties that are not used, clone the
        // Set of keys
        if (throwExceptionIfMapVarNotUsed) {
            // The keys are copied so that the removals below don't touch the caller's map.
            for (Object object : map.keySet()) {
                notUsedInContents.add(object);
            }
        }

        // Loop through the contents and pull out any strings ....
        StringBuffer newContents = new StringBuffer(contents.length());

        String contentString = contents.toString();

        int variableOpenIndex = 0;
        int variableCloseIndex = 0;

        // Example: prefix "P", contents "a $P{x} b" and map {x=1} give "a 1 b" and return 1. An
        // empty prefix matches "${".
        String varReplace = "$" + prefix + "{";

        while ((variableOpenIndex = contentString.indexOf(varReplace, variableCloseIndex)) != -1) {
            // Counts every marker found, including markers left unresolved because the map has no
            // value for them.
            numReplacements++;
            
            // Remove the found substring from the contents string and copy it
            // over to the new contents string, replacing any vars found with
            // var values from the config map. If the config map is missing the
            // var it's just left there.

            newContents.append(contentString.substring(variableCloseIndex, variableOpenIndex));

            // Start looking for close braces after the opening ${
            variableCloseIndex = contentString.indexOf('}', variableOpenIndex);

            // An unclosed marker is kept as it is, with the rest of the contents.
            if (variableCloseIndex == -1) {
                variableCloseIndex = variableOpenIndex;
                break;
            }

            // This is the variable name of the the var within the braces
            String varName = contentString.substring(variableOpenIndex + varReplace.length(), variableCloseIndex);

            // varName runs from after the marker to the first '}', so a name cannot contain '}'
            // and markers do not nest.
            String varValue = (String) map.get(varName);

            // If we can find this variable name in the Map, then append the value into the contents.
            // Otherwise, if not found, we'll just leave the $${} variable as it was.
            String appStr = varValue != null ? varValue : varReplace + varName + "}";
            // Unresolved markers are written back unchanged, so a later call with another map can
            // still fill them.
            newContents.append(appStr);

            if (throwExceptionIfNoVarFoundInMap && varValue == null) {
                notFoundInMap.add(varName);
            } else if (throwExceptionIfMapVarNotUsed) {

                // Remove it from the Set of properties not used
                notUsedInContents.remove(varName);
            }

            // Continue after the closing brace
            variableCloseIndex++;
        }

        // The rest of the characters are appended to the newContents in their entirety
        newContents.append(contentString.substring(variableCloseIndex));

        // Set the contents within this object equal to the newly formed String
        contents = newContents;

        // Collects any error messages we throw.
        StringBuffer errorMessages = new StringBuffer();

        // Report variables that have no entry in the map
        if (throwExceptionIfNoVarFoundInMap && !notFoundInMap.isEmpty()) {
            errorMessages.append("Properties not found in map for $" + prefix + " variables:  \t");

            for (Iterator it = notFoundInMap.iterator(); it.hasNext();) {
                String missingProp = (String) it.next();
                errorMessages.append(missingProp + ", ");
            }
            errorMessages.append("\n");
        }

        // Report map entries that were never used
        if (throwExceptionIfMapVarNotUsed && !notUsedInContents.isEmpty()) {
            errorMessages.append("Properties not used in map for $" + prefix + " variables:  \t");

            for (Iterator it = notUsedInContents.iterator(); it.hasNext();) {
                Object unusedProp = it.next();
                errorMessages.append(unusedProp + ", ");
            }

            errorMessages.append("\n");
        }

        // The rewritten contents are already in place when this throws, so resolved values are
        // kept even on error.
        if (errorMessages.length() > 0) {
            // Names appear in no particular order, since they come from HashSets.
            throw new RuntimeException("Errors encountered while trying to insert properties into file [" + this.filename + "]:\n " + errorMessages.toString());
        }
        
        return numReplacements;
    }

    /**
     * Given a certain set of commands formulated as percent-sign, escaped commands,
     * search the internal contents and replace the command commands with their
     * executed results.
     */
    public void evaluateCommands() throws Exception {

        // The passes run in the order COND, IF, FOREACH, each over the previous pass's output. A
        // COND result can therefore feed an IF condition, and FOREACH blocks inside a false IF are
        // dropped before expansion.
        String contentsString = contents.toString();

        StringBuffer buffer = new StringBuffer(this.contents.length());

        int startIndex = 0;

        // keep looping until we run out of %COND[] escaped commands
        while ((startIndex = evaluateNextCOND(contentsString, buffer, startIndex)) != -1) {
        }

        // Set up the new original
        contentsString = buffer.toString();

        // The buffer can be cleared because toString() has already copied its text.
        buffer.setLength(0);

        // keep looping until we run out of %IF[] escaped commands
        startIndex = 0;

        while ((startIndex = evaluateNextIF(contentsString, buffer, startIndex)) != -1) {
        }

        // Set up the new original
        contentsString = buffer.toString();

        buffer.setLength(0);

        // keep looping until we run out of %FOREACH[] escaped commands
        startIndex = 0;

        while ((startIndex = evaluateNextFOREACH(contentsString, buffer, startIndex)) != -1) {
        }

        this.contents = buffer;
    }

    /**
     * Returns the next index of where the COND escaped command is supposed to be parsed.
     * 
     * @param contentsString
     *            the original input string
     * @param buffer
     *            the new StringBuffer being built
     * @param startIndex
     *            the index where the program should start looking for the COND escape
     * 
     * @return index just past the evaluated COND escape command, or -1
     */
    private int evaluateNextCOND(String contentsString, StringBuffer buffer, int startIndex) throws Exception {
        // Syntax: %COND[condition ? trueText : falseText]. Example: "x %COND[c ? yes : no] y"
        // becomes "x yes y" when c is true. Both branches are trimmed.
        int commandIndex = prependUpTo("COND", startIndex, contentsString, buffer);

        if (commandIndex == -1) {
            return -1;
        }

        String boolPart = null;
        String truePart = null;
        String falsePart = null;

        int nextQuestion = -1;
        int nextColon = -1;
        int nextCloseSquare = -1;

        // else, try to evaluate this COND escape command
        try {

            // Want a substring that represents everything between the opening [ and closing ]
            commandIndex += 5;

            // commandIndex now points at '[' ("%COND" is 5 chars). The parse takes the first '?',
            // then the first ':' after it, then the first ']' after that. So COND does not nest,
            // the true text cannot hold ':' and the false text cannot hold ']'.
            nextQuestion = contentsString.indexOf('?', commandIndex);
            nextColon = contentsString.indexOf(':', nextQuestion);
            nextCloseSquare = contentsString.indexOf(']', nextColon);

            boolPart = contentsString.substring(commandIndex + 1, nextQuestion).trim();

            truePart = contentsString.substring(nextQuestion + 1, nextColon).trim();

            falsePart = contentsString.substring(nextColon + 1, nextCloseSquare).trim();

        }
        // an exception here means that we ran out of the string before finding the pattern
        catch (Exception e) {
            // A missing '?', ':' or ']' yields -1 and makes substring throw. All such cases are
            // reported with this one message.
            throw new Exception("Incomplete %COND command found.");
        }

        if (ExpressionSolver.solveBoolean(boolPart)) {
            buffer.append(truePart);
        } else {
            buffer.append(falsePart);
        }

        // Scanning resumes just after the closing ']'.
        return nextCloseSquare + 1;
    }

    /**
     * Returns the next index of where the IF escaped command is supposed to be parsed.
     * 
     * @param contentsString
     *            the original input string
     * @param buffer
     *            the new StringBuffer being built
     * @param startIndex
     *            the index where the program should start looking for the IF escape
     * 
     * @return index just past the evaluated IF escape command, or -1
     */
    private int evaluateNextIF(String contentsString, StringBuffer buffer, int startIndex) throws Exception {
        // Syntax: %IF[condition]body%ENDIF. Nested IFs are paired by parseOutCommand.
        int commandIndex = prependUpTo("IF", startIndex, contentsString, buffer);

        if (commandIndex == -1) {
            return -1;
        }

        String[] ifParts = parseOutCommand("IF", contentsString, commandIndex);

        // A null body means no matching %ENDIF was found.
        if (ifParts[0] == null || ifParts[1] == null) {
            throw new Exception("Incomplete %IF command found.");
        }

        // The length is taken before indentation is stripped, because the return index must count
        // characters of the original text.
        int startIfLen = ifParts[1].length();

        // Prior to evaluating, remove the indentation that follows line breaks
        ifParts[1] = StringUtils.replace(ifParts[1], "\n\t", "\n");
        // Only one tab or four spaces is removed after each line break.
        ifParts[1] = StringUtils.replace(ifParts[1], "\n    ", "\n");

        // if IF printout group is true
        if (ExpressionSolver.solveBoolean(ifParts[0])) {
            int buffIndex = 0;
            // Nested IFs in a true body are evaluated recursively and written straight into
            // buffer. A false body is dropped whole.
            while ((buffIndex = evaluateNextIF(ifParts[1], buffer, buffIndex)) != -1) {
            }
        }

        // Example: "%IF[c]ab%ENDIF" at index 0 returns 11 + 1 + 2 = 14, its full length.
        return commandIndex + 11 + ifParts[0].length() + startIfLen; // 11 = %IF[] == 5; %ENDIF = 6; total is 11

    }

    /**
     * Returns the next index of where the FOREACH escaped command is supposed to be parsed.
     * 
     * @param contentsString
     *            the original input string
     * @param buffer
     *            the new StringBuffer being built
     * @param startIndex
     *            the index where the program should start looking for the FOREACH escape
     * 
     * @return index just past the evaluated FOREACH escape command, or -1
     */
    public int evaluateNextFOREACH(String contentsString, StringBuffer buffer, int startIndex) throws Exception {

        // Syntax: %FOREACH[var in a, b]body%ENDFOREACH. Example: "%FOREACH[x in a,
        // b]-$V{x}%ENDFOREACH" gives "-a-b".
        int commandIndex = prependUpTo("FOREACH", startIndex, contentsString, buffer);

        if (commandIndex == -1) {
            return -1;
        }

        String[] eachParts = parseOutCommand("FOREACH", contentsString, commandIndex);

        // " in " needs a space on both sides.
        if (eachParts[0] == null || eachParts[1] == null || eachParts[0].indexOf(" in ") == -1) {
            throw new Exception("Incomplete %FOREACH command found.");
        }

        int bodyLen = eachParts[1].length();

        // try to parse out the FOREACH into meaningful strings
        // FOREACH[var in list1, list2] makes [var] [list1, list2]
        String varString = eachParts[0];
        // Inside the body, the variable is written as $V{name}.
        String varReplace = "$V{" + varString.substring(0, varString.indexOf(" in ")).trim() + "}";
        String varList = varString.substring(varString.indexOf(" in ") + 4).trim();

        // Items are split on commas and trimmed. Consecutive commas yield no empty item, and an
        // empty list drops the body.
        StringTokenizer st = new StringTokenizer(varList, ",");

        while (st.hasMoreTokens()) {
            String val = st.nextToken().trim();
            StringBuffer copy = new StringBuffer();

            int listStartIndex = 0;
            int listCloseIndex = 0;

            // Place a printout into the copy for every occurence of $<var> in the list string for each of the items in the list
            // of items after the "in" keyword
            while ((listCloseIndex = eachParts[1].indexOf(varReplace, listStartIndex)) != -1) {
                copy.append(eachParts[1].substring(listStartIndex, listCloseIndex) + val);

                listStartIndex = listCloseIndex + varReplace.length();
            }

            // Each copy ends with the text after the last placeholder, or with the whole body if
            // it has no placeholder. FOREACH blocks nested in the copy are then expanded into buffer.
            copy.append(eachParts[1].substring(listStartIndex));
            String copyString = copy.toString();
            int copyIndex = 0;
            while ((copyIndex = evaluateNextFOREACH(copyString, buffer, copyIndex)) != -1) {
            }
        }

        // 21 = %FOREACH[] = 10; %ENDFOREACH = 11.
        return commandIndex + 21 + eachParts[0].length() + bodyLen;
    }

    /**
     * Prepends the contents starting at the fromIndex to the upToIndex onto the
     * inputBuffer. The index that represents the location of the 
     * %keyword[ is returned.
     * 
     * @param keyword
     *            the name of the command you're looking for
     * @param fromIndex
     *            the index within the outerString where you want to start looking
     * @param outerString
     *            the string you're looking for the keyword substring in
     * @param inputBuffer
     *            the buffer is provided with the contents in outerString from
     *            fromIndex onto upToIndex
     * @return the index of the %keyword[ escaped segment, or -1 if it wasn't found
     */
    private int prependUpTo(String keyword, int fromIndex, String outerString, StringBuffer inputBuffer) {

        int commandIndex = 0;

        // If we can't find the keyword, just go to end of string and stop looking
        if ((commandIndex = outerString.indexOf("%" + keyword + "[", fromIndex)) == -1) {
            // When there is no match, the rest of the string is copied, which completes the output
            // of the calling loop.
            inputBuffer.append(outerString.substring(fromIndex));
            return -1;
        }

        inputBuffer.append(outerString.substring(fromIndex, commandIndex));
        return commandIndex;

    }

    /**
     * Given that fromIndex is set to the location of %keyword[ from within outerString,
     * the all of the text parts of outerString that make up the 0th part above
     * between the [ and the next ]. The 1th part of the return array contains
     * all of the strings between that ] and the %ENDkeyword escaped command.
     * 
     * @param keyword
     *            the name of the command you're looking for
     * @param outerString
     *            the string you're looking for the keyword substring in
     * @param fromIndex
     *            the index within the outerString where you want to start looking
     * 
     * @return the 0th element is the text between the [] of the %keyword[] command.
     *           the 1st element is the text between the %keyword[] expression and the supporting %ENDkeyword
     *           element.
     */
    private static String[] parseOutCommand(String keyword, String outerString, int fromIndex) {
        String[] parsedCommand = new String[2];

        // fromIndex points at '%', so this finds the command's own '['. The header ends at the
        // first ']' and cannot contain one.
        int openSquareIndex = outerString.indexOf('[', fromIndex);

        int closeSquareIndex = outerString.indexOf(']', openSquareIndex);

        // this is substring between [ and the next ]
        parsedCommand[0] = outerString.substring(openSquareIndex + 1, closeSquareIndex);

        // counter so we can find the %keyword and %ENDkeyword commands, which may be nested
        int nestingCount = 1;

        int nextSignIndex = closeSquareIndex + 1;

        // Keep looking for the next opening or closing keyword before breaking
        while (nestingCount != 0 && nextSignIndex < outerString.length()) {
            // Depth count: any text starting with "%keyword" raises it and "%ENDkeyword" lowers
            // it. The body ends where the count reaches zero.
            if (outerString.charAt(nextSignIndex) == '%') {
                // if we have another ...
                if (outerString.indexOf("%" + keyword, nextSignIndex) == nextSignIndex) {
                    // increment the count
                    nestingCount++;
                } else if (outerString.indexOf("%END" + keyword, nextSignIndex) == nextSignIndex) {
                    // decrement the count
                    nestingCount--;
                }
            }

            nextSignIndex++;
        }

        // parsedCommand[1] stays null when no matching end marker is found. nextSignIndex is one
        // past the '%' of that marker, so the body stops just before it.
        if (nestingCount == 0) {
            parsedCommand[1] = outerString.substring(closeSquareIndex + 1, nextSignIndex - 1);
        }

        return parsedCommand;
    }

}
