/*
 * Static helpers that reduce a process resource path or a process id to a short key by cutting
 * text at a marker.
 */
package au.com.cylalio.flow

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * type independent handy functions including operations on string.
 *
 */
class FlowUtil {

      static final String BPMN_RESOURCE_NAME = ".bpmn"
      private static Log log = LogFactory.getLog("au.com.cylalio.flow.FlowUtil")

      public static String getBpmnResourceShortName(final String full_path_name) {
            String short_name = null
            if (full_path_name) {
                  java.io.File temp_file = new java.io.File(full_path_name)
                  // Only the first match counts, so "/defs/order.bpmn20.xml" gives "order"; a name
                  // without ".bpmn" is kept whole, and a null or empty path returns null.
                  int index = temp_file.getName().indexOf(BPMN_RESOURCE_NAME)
                  short_name = temp_file.getName().substring(0, index == -1 ? temp_file.getName().length() : index)
            }
            return short_name
      }

      public static String getProcessKeyFromId(final String key) {
            String result = key
            int end_of_key = result?.indexOf(":")
            // A colon is needed past position 0, so "order:3:17" gives "order" while ":x" stays
            // ":x".
            if (end_of_key > 0) {
                  result = result.substring(0, end_of_key)
            }
            return result
      }
}
