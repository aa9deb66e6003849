/*
 * Stores and retrieves per-period usage reports on disk, in one subdirectory per period name under
 * the workspace's usage-reports directory. Saving writes the report as XML, copies BPMN model
 * files from the modeler repository into a models subfolder, then zips the XML and those models
 * and returns the archive lookup. Each lookup resolves the same directory, creating it when
 * absent, and yields null if the XML or zip file is missing.
 */
package au.com.cylalio.flow.usage

import au.com.cylalio.flow.io.JarFile

import grails.converters.XML

import org.apache.commons.io.FileUtils

class UsageFileService {
	
	def workspaceConfigService 
	
	/**
	 * The token is replaced by the period directory's name, so a period named Q1 gives
	 * usageReport-Q1.xml and usage-report-Q1.zip.
	 */
	static final String NAME_TOKEN = "@@NAME_TOKEN@@"
		
	static final String REPORT_NAME = "usageReport-"+NAME_TOKEN+".xml"
	
	static final String ARCHIVE_NAME = "usage-report-"+NAME_TOKEN+".zip"

	static final String MODELS_DIR = "models"
	
	static final String BPMN_FILE_TYPE = "bpmn2"
	
    def findUsageReport(UsageReportPeriod reportPeriod) {
   		// Resolving the directory creates it when absent, so a lookup for an unknown period leaves
   		// an empty directory and returns null because no XML file exists.
   		File reportDirectory = getReportDirectory reportPeriod	
    	def usageReport = null
    	if(reportDirectory.exists()){
    		usageReport = loadUsageReport(reportDirectory)
    	}
    	return usageReport
    }
    
    private def loadUsageReport(File reportDirectory){
    	File usageFile = getUsageFile(reportDirectory)
    	def report = null
    	if (usageFile.exists()){
    		report = XML.parse(new FileInputStream(usageFile), "UTF-8")
    	}
    	return report
    }
	

	UsageArchive saveUsageReport(UsageReportPeriod period, UsageReport report) {
		File reportDirectory = getReportDirectory period
		saveUsageFile(report, reportDirectory)
		// Models must be copied before archiving, because the archive step adds whatever the
		// models folder holds at that moment.
		saveProcessDefinitions(reportDirectory)
		saveArchiveFile(getArchiveFile(reportDirectory), reportDirectory)
		findUsageArchiveByPeriod(period)
	}
	
	
	private void ensureDirectoryExists(File usageDirectory){
		// A path that exists as a regular file is rejected rather than replaced, and mkdirs also
		// creates any missing parents.
		if(usageDirectory.exists() && !usageDirectory.isDirectory()){
			throw new UsageException("Directory path exists but is not a directory!!! Dir: "+usageDirectory.absolutePath)
		}
		
		if(!usageDirectory.isDirectory()){
			usageDirectory.mkdirs()
		}
	}
	
	private void saveArchiveFile(File archiveFile, File reportDirectory){
		JarFile usageFile = new JarFile(archiveFile)
		usageFile.open()
		usageFile.addFile(getUsageFile(reportDirectory))
		new File(reportDirectory,MODELS_DIR).listFiles().each {
			usageFile.addFile(it)
		} 
		usageFile.close()
	}
	
	private void saveProcessDefinitions(File directory){
		File modelerHome = workspaceConfigService.modelerRepository()
		File modelsDir = new File(directory, MODELS_DIR)
		modelerHome.listFiles().each {			
			// Files are matched by this substring anywhere in the name, not only by extension.
			if(it.getName().contains(BPMN_FILE_TYPE)){
				FileUtils.copyFileToDirectory(it, modelsDir)
			}
		}
	}
	
	File saveUsageFile(UsageReport usageReport, File reportDirectory){
		File file = getUsageFile(reportDirectory)
		file.createNewFile()			
		def xmlConverter = usageReport as XML
		xmlConverter.render(new FileWriter(file))	
		return file		
	}
	
	private File getReportDirectory (UsageReportPeriod usageReportPeriod){
		File usageDirectory = workspaceConfigService.usageReportsDirectory()
		ensureDirectoryExists usageDirectory
		File reportDirectory = new File(usageDirectory, usageReportPeriod.name)		
		ensureDirectoryExists reportDirectory
		return reportDirectory
	}
	
	private File getUsageFile (File reportDirectory) {
		// The directory name equals the period name, so the file name can be derived from the
		// directory alone.
		return new File(reportDirectory,  getUsageReportName(reportDirectory.getName()) )
	}
	
	private String getUsageReportName(String reportPeriodName){
		REPORT_NAME.replace(NAME_TOKEN, reportPeriodName)
	}
	
	private File getArchiveFile (File reportDirectory) {
		return new File(reportDirectory,  getArchiveName(reportDirectory.getName()) )
	}
	
	private String getArchiveName(String reportPeriodName){
		ARCHIVE_NAME.replace(NAME_TOKEN, reportPeriodName)
	}
	

	UsageArchive findUsageArchiveByPeriod(UsageReportPeriod usageReportPeriod) {
		File file = getArchiveFile getReportDirectory(usageReportPeriod)
		UsageArchive archive = null
		if(file.exists()){
			archive = new UsageArchive(file.name, new File(file.absolutePath))
		}
		return archive
	}
}
