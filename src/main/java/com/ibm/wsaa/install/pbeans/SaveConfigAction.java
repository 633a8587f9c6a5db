/*
 * Writes selected configuration properties through ConfigMgr during install or replace. Properties
 * are kept as a sorted map that setPropMap fills from "key=value" lines and getPropMap turns back
 * into that form; install reloads the configuration and then sets only the keys whose prefix, up
 * to a dot, is one of the comma-separated names in configsToSave. Exceptions are recorded through
 * logError, and the recorded message is thrown as a ProductException after the list of written
 * properties is logged.
 */
package com.ibm.wsaa.install.pbeans;

import com.ibm.wsaa.install.wbeans.ErrorLoggerAction;
import com.ibm.wsaa.util.ConfigMgr;
import com.ibm.wsaa.util.StringUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class SaveConfigAction extends ProductAction {
  /**
   * TreeMap keeps keys sorted, so getPropMap output and the order in which install writes
   * properties are alphabetical.
   */
  private Map propMap = new TreeMap();
  /**
   * Comma-separated config names; only keys starting with one of these names plus "." are written.
   */
  private String configsToSave = "";
  /**
   * Set by logError; when it is non-null, install throws after logging.
   */
  private String errorMessage;

  //---------------------------------------------------------------------------
  public void install(ProductActionSupport support) throws ProductException {        
    StringBuffer logBuffer = new StringBuffer("\nSaveConfigAction.  Overwriting the following properties:\n");
    try {
      ConfigMgr.reload();
      String[] configNames = StringUtils.split(configsToSave, ',');
      if (propMap != null) {
        for (Iterator i = propMap.keySet().iterator(); i.hasNext(); ) {
          String key = (String) i.next();
          String value = (String) propMap.get(key);
          for (int j=0; j < configNames.length; j++) {
            // With configsToSave "db,web", "db.port" is written but "dbx.port" is not; a name
            // listed twice writes and logs the key twice.
            if (key.startsWith(configNames[j]+".")) {
              ConfigMgr.set(key, value, true);
              logBuffer.append(key+"="+value+"\n");
            }
          }
        }
      }
             
    } catch (Exception e) {
      // Catching here lets the log of properties written so far still go out before the exception
      // is thrown.
      logError("err", "Exception caught while trying to save configuration properties: "+e.toString());
      e.printStackTrace();
    }
    logEvent(this, "msg1", logBuffer.toString());
    
    if (errorMessage != null) {
      logEvent(this, "msg1", "Error occurred: "+errorMessage);
      throw new ProductException(601, errorMessage);
    }
  }

  //---------------------------------------------------------------------------
  private void logError(String msgType, String msg) {
    errorMessage = msg;
    logEvent(this, msgType, msg);
    ErrorLoggerAction.addErrorMsg(msg);
  }

  //---------------------------------------------------------------------------
  public void replace(ProductAction oldBean, ProductActionSupport support) throws ProductException {
    // Runs the same steps as install; the old action is not used.
    install(support);
  }

  //---------------------------------------------------------------------------
  public void build(ProductBuilderSupport support) {
    try {
      support.putPackage("com.ibm.wsaa.util");
      support.putClass("com.ibm.wsaa.install.wbeans.ErrorLoggerAction");
    } catch (Exception e) {
      support.logEvent(this, "err", "Unable to build "+getClass().getName()+": exception=["+e.getMessage()+"]");
    }
  }
  //---------------------------------------------------------------------------
  public String getPropMap() {
    // Produces one "key=value" line per entry, the same format setPropMap reads.
    StringBuffer props = new StringBuffer();

    for (Iterator i = propMap.keySet().iterator(); i.hasNext(); ) {
      String key = (String) i.next();
      String value = (String) propMap.get(key);
      props.append(key+"="+value+"\n");
    }
    return props.toString();
  }
  //---------------------------------------------------------------------------
  public void setPropMap(String map) {
    // Clearing first makes each call replace the whole map; lines without '=' are dropped, and the
    // split at the first '=' keeps any later '=' in the value.
    propMap.clear();
    StringTokenizer st = new StringTokenizer(map, "\n");
    while (st.hasMoreTokens()) {
      String line = st.nextToken();
      int i = line.indexOf('=');
      if (i != -1)
        propMap.put(line.substring(0, i), line.substring(i+1));
    }
  }

  //---------------------------------------------------------------------------
  public String getConfigsToSave() {
    return configsToSave;
  }
  //---------------------------------------------------------------------------
  public void setConfigsToSave(String configsToSave) {
    this.configsToSave = configsToSave;
  }
}
