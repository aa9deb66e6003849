/*
 * Maps fixed workspace subdirectories onto a root folder. Every accessor calls getRootWorkspace
 * afresh, so the root comes from the system properties at the moment of the call. The accessors
 * only build File paths and never check or create the directories. Most paths sit under a "flow"
 * folder inside the root.
 */
package au.com.cylalio.flow

/**
 * WorkspaceConfigService gives access to all the directories or configurations related to the workspace
 */
class WorkspaceConfigService {

    private static final String FLOW_ROOT = "flow"

    private static final String DATABASE_DIRECTORY = FLOW_ROOT + "/database"

    private static final String PROCESS_DATA_DIRECTORY = FLOW_ROOT + "/processData"


    /*
     * The directory that contains the modeler repository
     */
    private static final String MODELER_REPOSITORY = FLOW_ROOT + "/modelerRepo"

    private static final String MODELER_PLUGINS = FLOW_ROOT + "/modelerPlugins"

    /*
     * The directory that contains the usage reports
     */
    private static final String USAGE_REPORTS_DIRECTORY =  FLOW_ROOT + "/usageReports"

    private static final String UPLOAD_DIRECTORY =  FLOW_ROOT + "/uploads"

    /**
     * Nested inside the uploads folder, so it resolves to root/flow/uploads/usage.
     */
    private static final String USAGE_UPLOAD_DIRECTORY = UPLOAD_DIRECTORY + "/usage"

    private static final String MODEL_UPLOAD_DIRECTORY = UPLOAD_DIRECTORY + "/models"

    private static final String CONFIG_DIRECTORY = FLOW_ROOT + "/config"

    /*
     * The directory containing the Jenkins templates.
     */
    private static final String TEMPLATE_DIRECTORY = "/jenkins-templates"

    def grailsApplication

    public File jenkinsTemplateDirectory () {
        // File(parent, child) keeps the leading slash of the child under the parent, so this
        // resolves to root/jenkins-templates, outside the "flow" folder.
        return new File(getRootWorkspace(), TEMPLATE_DIRECTORY)
    }

    public File databaseDirectory() {
        return new File(getRootWorkspace(), DATABASE_DIRECTORY)
    }

    public File processDataDirectory() {
        return new File(getRootWorkspace(), PROCESS_DATA_DIRECTORY)
    }

    public File modelerRepository() {
        return new File(getRootWorkspace(), MODELER_REPOSITORY)
    }

    public File usageReportsDirectory() {
        return new File(getRootWorkspace(), USAGE_REPORTS_DIRECTORY)
    }

    public File usageUploadDirectory() {
        return new File(getRootWorkspace(), USAGE_UPLOAD_DIRECTORY)
    }

    public File modelUploadsDirectory() {
        return new File(getRootWorkspace(), MODEL_UPLOAD_DIRECTORY)
    }

    public File modelerPluginsDirectory() {
        return new File(getRootWorkspace(), MODELER_PLUGINS)
    }

    public File configDirectory() {
        return new File(getRootWorkspace(), CONFIG_DIRECTORY)
    }

    private File getRootWorkspace() {
        String home = System.getProperty("FLOW_HOME")
        // Groovy truth treats an empty FLOW_HOME the same as an unset one, so both fall back to
        // the home directory.
        if (home) {
            log.info "Found FLOW_HOME system property - setting flow home to ${home}"
        } else {
            // With user.home "/home/u", the root is "/home/u/.flow/", and databaseDirectory()
            // gives "/home/u/.flow/flow/database".
            home = System.getProperty("user.home") + "/.flow/"
        }
        return new File(home)
    }
}
