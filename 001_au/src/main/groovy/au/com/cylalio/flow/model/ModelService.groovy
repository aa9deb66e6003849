/*
 * Watches the modeler repository, or a given directory, for .xml files and deploys through
 * bpmnDeployService any whose name ends in bpmn20.xml. configureDirectoryWatcher registers this
 * object as the listener and polls once a second; configureModelThread wraps a watcher for the
 * default repository in a Thread that the caller must start. New and changed files both go through
 * uploadFile.
 */
package au.com.cylalio.flow.model

import org.codehaus.groovy.grails.compiler.DirectoryWatcher

class ModelService implements DirectoryWatcher.FileChangeListener {
	
	def workspaceConfigService
	
	def bpmnDeployService

	static final String ACCEPTED_FILE	=	'bpmn20.xml'
	
	Thread configureModelThread() {
		
		new Thread(configureDirectoryWatcher(null))
		
	}
	
	DirectoryWatcher configureDirectoryWatcher(File monitorDirectory) {
			 
		DirectoryWatcher directoryWatcher = new DirectoryWatcher()
		directoryWatcher.addListener(this)
		// A null monitorDirectory falls back to the workspace modeler repository.
		directoryWatcher.addWatchDirectory((monitorDirectory) ? monitorDirectory : workspaceConfigService.modelerRepository(), '.xml')
		directoryWatcher.sleepTime = 1000
		println("Directory Watcher configured for directory : " + workspaceConfigService.modelerRepository().absolutePath)
		directoryWatcher.setActive(true)
		
		return directoryWatcher
	}
	
	@Override
		void onChange(File file) {
			uploadFile(file)
	}

	@Override void onNew(File file) {
		uploadFile(file)
	}
	
	void uploadFile(File file) {
		
		// Suffix check: "order.bpmn20.xml" is deployed, while "order.xml" is ignored.
		if (file.getName().endsWith(ACCEPTED_FILE)) {
			saveModel(file)
		}
	}
	
	void saveModel(File file) {

		
		String id = bpmnDeployService.deployModel(file)
	}
}
