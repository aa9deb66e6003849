import au.com.cylalio.flow.plugins.FlowPlugin
import au.com.cylalio.security.UserPrincipal
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

class FlowLauncherTest {
    static FlowLauncher launcher

    @BeforeClass
    static void start() {
        System.setProperty('FLOW_HOME', new File('target/flowhome').absolutePath)
        ConfigObject config = FlowLauncher.loadConfig()
        config.dataSource.url = 'jdbc:h2:mem:launcherTest;DB_CLOSE_DELAY=-1'
        config.flow.mailServerHost = 'localhost'
        launcher = new FlowLauncher().init(config).start(0)
    }

    @AfterClass
    static void stop() {
        launcher.stop()
    }

    @Test
    void bootStrapSeedsAndTheFirstPageAnswers() {
        assert launcher.beans.repositoryService.createProcessDefinitionQuery().processDefinitionKey('External_Tool_Connector').count() == 1
        assert grails.orm.Gorm.withTransaction { UserPrincipal.findByUsername('flowadmin').authorities*.authority } as Set == ['FLOW_ADMIN_ROLE', 'FLOW_MANAGER_ROLE'] as Set
        assert grails.orm.Gorm.withTransaction { FlowPlugin.list()*.name } as Set == ['jira', 'jenkins', 'bamboo'] as Set

        int port = launcher.server.URI.port
        HttpURLConnection root = (HttpURLConnection) new URL("http://localhost:${port}/flowui/").openConnection()
        root.instanceFollowRedirects = false
        assert root.responseCode == 302
        assert root.getHeaderField('Location').endsWith('/flowui/flow/list')
        String page = new URL("http://localhost:${port}/flowui/flow/list").text
        assert page.contains('<h1>Flows</h1>')
    }
}
