/*
 * The activity types the process engine reports for the elements of a flow; each constant is named
 * exactly as the engine's type so that valueOf maps an activity's type onto it.
 */
package au.com.cylalio.flow

enum TaskDetails {
	startEvent, messageStartEvent, startTimerEvent, errorStartEvent, signalStartEvent,
	endEvent, errorEndEvent, cancelEndEvent, terminateEndEvent,
	userTask, serviceTask, scriptTask, callActivity, manualTask, receiveTask, sendTask, businessRuleTask, mailTask, task,
	exclusiveGateway, parallelGateway, inclusiveGateway, eventBasedGateway,
	subProcess, transaction,
	boundaryTimer, boundaryError, boundarySignal, boundaryMessage, cancelBoundaryCatch, compensationBoundaryCatch,
	intermediateTimer, intermediateSignalCatch, intermediateMessageCatch, intermediateSignalThrow, intermediateThrowEvent
}
