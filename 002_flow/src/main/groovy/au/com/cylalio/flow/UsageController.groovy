/*
 * Shows the current usage report with the absolute path of the reports directory, and streams the
 * current usage archive as a file download, redirecting to the report page with a flash message
 * when there is no archive.
 */
package au.com.cylalio.flow

import au.com.cylalio.flow.usage.UsageArchive

class UsageController {
	def usageService

	def workspaceConfigService

	static defaultAction = "show"

	def show() {
		[report : usageService.findCurrentUsageReport(),
		 reportsDirectory : workspaceConfigService.usageReportsDirectory().absolutePath]
	}

	def downloadReport() {
		UsageArchive archive = usageService.findCurrentArchive()
		if (archive) {
			doDownload(archive)
		} else {
		    flash.message = "There is no current usage archive to download."
		    redirect(action:"show")
		}
	}

	private doDownload(UsageArchive usageArchive) {
		// The headers are set before any bytes are written, so the browser saves the file under
		// the archive's name instead of showing it.
		response.setContentType('application/octet-stream')
		response.setHeader 'Content-Disposition', 'attachment; filename=' + usageArchive.file.name
		response.outputStream << usageArchive.file.newInputStream()
	}
}
