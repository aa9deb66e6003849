/*
 * Bundles a Flow with its BPMN definition text and a task-definition list that starts empty.
 */
package au.com.cylalio.flow

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class EditableFlow { 
  Flow flow
  String bpmnDefinition
  List<FlowTaskDefinition> taskDefinitions = []
  
  private static Log log = LogFactory.getLog("au.com.cylalio.flow.EditableFlow")
}
