/*
 * Runs application startup: deploys and verifies BPMN processes, seeds default users and roles,
 * watches the modeler repository in development, registers the JIRA, JENKINS and BAMBOO plugin
 * records if absent, then rebuilds a SQL view over Activiti history tables. The init closure runs
 * these steps in that fixed order, and destroy does nothing.
 */
import au.com.cylalio.flow.plugins.FlowPlugin

import grails.util.Environment

import org.hibernate.HibernateException

class BootStrap {

    def bpmnDeployService
    def flowUserRoleService
    def modelService
    def workspaceConfigService
    def grailsApplication
    def sessionFactory

    def init = { servletContext ->

        bpmnDeployService.deployAndVerify()

        flowUserRoleService.addDefaultUserAndRoles()

        addModelerRepositoryWatcher()

        initialiseFlowPlugins()

        createActivitiViews()
    }

    def destroy = {
    }

    void createActivitiViews() {

        // (Re)creates a view that joins the process instance history with its process definition

        try {
            def session = sessionFactory.currentSession

            // Both a table and a view of this name are dropped so that CREATE VIEW succeeds
            // whichever kind of object already exists; the whole script goes to the database as
            // one native SQL string.
            def query = session.createSQLQuery("DROP TABLE IF EXISTS PROCESS_DEFINITION_EXECUTION_HISTORY;\n" +
                    "DROP VIEW IF EXISTS PROCESS_DEFINITION_EXECUTION_HISTORY;\n" +
                    "\n" +
                    "CREATE VIEW PROCESS_DEFINITION_EXECUTION_HISTORY as\n" +
                    "select procHis.PROC_INST_ID_ as processInstanceId, procDef.KEY_ as processDefinitionKey," +
                    "procDef.ID_ processDefinitionId, procDef.version_ as resourceVersion, procHis.START_time_ as startTime, procHis.duration_ as duration," +
                    " procDef.resource_name_ as resourcePath, procHis.SUPER_PROCESS_INSTANCE_ID_ as parentProcessId, procHis.end_time_ as endTime \n" +
                    "from  ACT_HI_PROCINST procHis, ACT_RE_PROCDEF procDef\n" +
                    "where procHis.PROC_DEF_ID_ = procDef.ID_;\n" +
                    "\n" +
                    "select 'SUCCESS' as Result;")

            // Only the row count returned by executeUpdate is logged, at debug level.
            int result = query.executeUpdate()
            log.debug("Activiti Views executed with return code: ${result}")
        }
        catch (HibernateException he) {
            log.error("Error creating view for process history.", he)
        }
    }


    void addModelerRepositoryWatcher() {
        // In any environment other than DEVELOPMENT no watcher is configured.
        if (Environment.getCurrentEnvironment() == Environment.DEVELOPMENT) {
            File modelerRepo = workspaceConfigService.modelerRepository()

            // A missing path or a plain file only prints a message; nothing is thrown.
            if (modelerRepo.isDirectory()) {
                modelService.configureDirectoryWatcher(modelerRepo).start()
                println "Configured directory watcher on directory: ${modelerRepo.absolutePath}"
            } else {
                println "Unable to configure modeler repo directory watcher on ${modelerRepo.absolutePath}"
            }
        }
    }

    void initialiseFlowPlugins() {
        // All three plugins share the same subProcessName and differ in name, linksView and
        // targetName.
        findOrSavePlugin(
                new FlowPlugin(
                        name: FlowPlugin.JIRA,
                        displayName: "JIRA",
                        subProcessName: "External_Tool_Connector",
                        linksView: "jiraHoverMenu",
                        targetName: "PROJECT_KEY"
                )
        )

        findOrSavePlugin(
                new FlowPlugin(
                        name: FlowPlugin.JENKINS,
                        displayName: "JENKINS",
                        subProcessName: "External_Tool_Connector",
                        linksView: "jenkinsHoverMenu",
                        targetName: "jobName"
                )
        )

        findOrSavePlugin(
                new FlowPlugin(
                        name: FlowPlugin.BAMBOO,
                        displayName: "BAMBOO",
                        subProcessName: "External_Tool_Connector",
                        linksView: "bambooHoverMenu",
                        targetName: "planName"
                )
        )

    }

    void findOrSavePlugin(FlowPlugin plugin) {
        // Lookup is by name alone, so a restart never duplicates a plugin, but an existing record
        // keeps its stored fields even if the values above change.
        if (!FlowPlugin.findByName(plugin.name)) {
            plugin.save(failOnError: true)
        }
    }

    void deleteFile(File file) {
        // Recurses depth-first so a directory's contents are deleted before the directory itself,
        // since File.delete fails on a non-empty directory.
        if (file.isDirectory()){
            file.listFiles().each {
                deleteFile(it)
            }
        }
        file.delete()
    }
}
