/*
 * Builds a PNG diagram for a process instance: it asks the wrapper service whether the instance is
 * still running, then uses that state to look up both its definition and its BPMN model, and
 * renders only when the definition has graphical notation.
 */
package au.com.cylalio.flow

import au.com.cylalio.flow.activiti.ProcessInstanceImage
import org.activiti.bpmn.model.BpmnModel
import org.activiti.engine.impl.bpmn.diagram.ProcessDiagramGenerator
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity

class FlowImageService {

	def activitiWrapperService
	def activitiService

	ProcessInstanceImage getProcessInstanceImageForInstance (String processInstanceId) {

		boolean isRunning = activitiWrapperService.isProcessRunning(processInstanceId)
		ProcessDefinitionEntity processDefinitionEntity = activitiWrapperService.findDefinitionForInstanceIdAndRunningState(processInstanceId, isRunning)
		BpmnModel bpmnModel = activitiService.findBpmnModelForInstanceIdAndRunningState (processInstanceId, isRunning)
		ProcessInstanceImage processInstanceImage = new ProcessInstanceImage()
		// A missing definition leaves imageSupported false and imageStream unset, so no rendering
		// is attempted.
		processInstanceImage.imageSupported = processDefinitionEntity != null && processDefinitionEntity.isGraphicalNotationDefined()

		if (processInstanceImage.imageSupported) {
			processInstanceImage.imageStream = ProcessDiagramGenerator.generatePngDiagram (bpmnModel)
		}

		processInstanceImage
	}
}
