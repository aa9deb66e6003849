/*
 * Holds one configuration file's name, type, path and a growable list of import settings, and
 * exposes two fixed string constants through static getters.
 */
package au.com.cylalio.flow

import org.apache.commons.collections.FactoryUtils
import org.apache.commons.collections.ListUtils
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class ConfigurationStore {
  private static final String JENKIN_JOB = "jenkinJob"
  private static final String FLOW_MODEL = "flowModel"
  
  String fileName
  String type
  String path
  /**
   * Reading an index past the end grows the list with new ImportConfiguration instances, so
   * indexed binding needs no pre-sizing.
   */
  List<ImportConfiguration> props = ListUtils.lazyList([], FactoryUtils.instantiateFactory(ImportConfiguration))

  private static Log log = LogFactory.getLog("au.com.cylalio.flow.ConfigurationStore")

  @Override
  String toString() {
    return fileName + ":" + props.toString()
  }

  // file name without its last five characters
  String getDisplayFileName() {
    // Throws when fileName is null or shorter than five characters.
    return fileName.substring(0, fileName.length() - 5)
  }

  static final String getJENKIN_JOB() {
    return JENKIN_JOB
  }

  static final String getFLOW_MODEL() {
    return FLOW_MODEL
  }
  
}
