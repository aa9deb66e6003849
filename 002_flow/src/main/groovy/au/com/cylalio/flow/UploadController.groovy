/*
 * Receives the usage archives that UploadService posts to flow.upload.usageUrl (the interceptUrlMap
 * asks for FLOW_USAGE_UPLOAD_ROLE) and keeps each one in the usage upload directory.
 */
package au.com.cylalio.flow

class UploadController {

    def workspaceConfigService

    def usage() {
        def archive = request.getFile('archiveUpload')
        File folder = workspaceConfigService.usageUploadDirectory()
        folder.mkdirs()
        archive.transferTo(new File(folder, archive.originalFilename))
        render 'OK'
    }
}
