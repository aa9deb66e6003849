import au.com.cylalio.flow.plugins.FlowPlugin
import au.com.cylalio.security.UserPrincipal
import au.com.cylalio.security.UserRole
import grails.orm.Gorm
import groovy.json.JsonSlurper
import grails.util.Holders
import jenkins.JenkinsStandIn
import jenkins.model.Jenkins
import jira.JiraStandIn
import mail.MailStandIn
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

class FlowLauncherTest {
    static FlowLauncher launcher
    static String base

    @BeforeClass
    static void start() {
        System.setProperty('FLOW_HOME', new File('target/flowhome').absolutePath)
        ConfigObject config = FlowLauncher.loadConfig()
        config.dataSource.url = 'jdbc:h2:mem:launcherTest;DB_CLOSE_DELAY=-1'
        config.flow.mailServerHost = 'localhost'
        launcher = new FlowLauncher().init(config).start(0)
        base = "http://localhost:${launcher.server.URI.port}/flowui"
    }

    @AfterClass
    static void stop() {
        launcher.stop()
    }

    @Before
    void freshSession() {
        CookieHandler.default = new CookieManager()
    }

    /** Sends a request without following redirects; answers [status, Location or body]. */
    static List call(String path, String form = null) {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection()
        c.instanceFollowRedirects = false
        if (form != null) {
            c.doOutput = true
            c.outputStream.withWriter { it << form }
        }
        int status = c.responseCode
        [status, status == 302 ? c.getHeaderField('Location') - base : (status < 400 ? c.inputStream : c.errorStream)?.getText('UTF-8')]
    }

    /** Waits up to 15 seconds for the condition; answers its last value. */
    static eventually(Closure condition) {
        def value = condition()
        for (int i = 0; i < 150 && !value; i++) {
            sleep 100
            value = condition()
        }
        value
    }

    /** Starts a Jenkins stand-in holding the job, with the flow of the BPMN file deployed. */
    static JenkinsStandIn startJenkinsWithJob(String job, String flow) {
        JenkinsStandIn jenkins = new JenkinsStandIn().start(0)
        Holders.config.flow.jenkinsCliUrl = "http://localhost:${jenkins.server.address.port}/jenkins/"
        launcher.beans.jenkinsCliService.createJob(job)
        launcher.beans.bpmnDeployService.deployModel(flow + '.bpmn20.xml', FlowLauncherTest.getResourceAsStream("/${flow}.bpmn20.xml"))
        jenkins
    }

    static void signIn(String user, String password) {
        assert call('/j_spring_security_check', "j_username=${user}&j_password=${password}")[0] == 302
    }

    @Test
    void bootStrapSeedsAndTheFirstPageAnswersAfterSignIn() {
        assert launcher.beans.repositoryService.createProcessDefinitionQuery().processDefinitionKey('External_Tool_Connector').count() == 1
        assert Gorm.withTransaction { UserPrincipal.findByUsername('flowadmin').authorities*.authority } as Set == ['FLOW_ADMIN_ROLE', 'FLOW_MANAGER_ROLE'] as Set
        assert Gorm.withTransaction { FlowPlugin.list()*.name } as Set == ['jira', 'jenkins', 'bamboo'] as Set

        assert call('/') == [302, '/login']
        signIn('flowadmin', 'flowadmin')
        assert call('/') == [302, '/flow/list']
        assert call('/flow/list')[1].contains('<h1>Flows</h1>')
        assert call('/logout') == [302, '/login']
        assert call('/flow/list') == [302, '/login']
    }

    @Test
    void signInRulesOfInterceptUrlMap() {
        assert call('/j_spring_security_check', 'j_username=flowadmin&j_password=wrong') == [302, '/login?login_error=1']
        assert call('/login?login_error=1')[1].contains('not able to find a user')
        assert call('/modeler/model/data/candidateGroups')[1].contains('FLOW_ADMIN_ROLE')

        Gorm.withTransaction { launcher.beans.flowUserRoleService.addUserToRoles('dev', 'dev', 'FLOW_USER_ROLE') }
        signIn('dev', 'dev')
        List denied = call('/user/list')
        assert denied[0] == 403 && denied[1].contains('Access denied')
        assert call('/environmentProperty/list')[0] == 200
    }

    @Test
    void environmentPropertiesAreKeptWithTheirConstraintsAndVersionCheck() {
        signIn('flowadmin', 'flowadmin')
        assert call('/environmentProperty/save', 'environment=dev&property=url&value=a')[1] ==~ '/environmentProperty/edit/\\d+'
        String id = call('/environmentProperty/save', 'environment=prod&property=url&value=b')[1].tokenize('/')[-1]
        assert call('/environmentProperty/save', 'environment=&property=url&value=c')[1].contains('Property [environment] of class [EnvironmentProperty] cannot be null')
        assert call('/environmentProperty/list?environment=pro&property=&value=')[1].findAll(/<td>url<\/td>/).size() == 1

        assert call("/environmentProperty/update/${id}", 'environment=prod&property=url&value=c&version=0')[0] == 302
        assert call("/environmentProperty/update/${id}", 'environment=prod&property=url&value=d&version=0')[1].contains('Another user has updated this EnvironmentProperty')
        assert call("/environmentProperty/delete/${id}", '') == [302, '/environmentProperty/list']
        String list = call('/environmentProperty/list')[1]
        assert list.contains("EnvironmentProperty ${id} deleted") && !list.contains('>prod<')
    }

    @Test
    void flowsAreDeployedFromTheModelerFolderStartedShownDrawnAndDeleted() {
        File bpmn = new File(launcher.beans.workspaceConfigService.modelerRepository(), 'release.bpmn20.xml')
        bpmn.delete()
        bpmn.bytes = getClass().getResource('/release.bpmn20.xml').bytes
        def definitions = launcher.beans.repositoryService.createProcessDefinitionQuery().processDefinitionResourceName('release.bpmn20.xml')
        eventually { definitions.count() }
        def definition = definitions.singleResult()
        assert call("/remoteTrigger/index?extension=${definition.key}")[1] == 'true'

        signIn('flowadmin', 'flowadmin')
        String query = "version=${definition.version}&resourcePath=release.bpmn20.xml"
        assert call("/flow/start?${query}")[0] == 200
        def instances = launcher.beans.runtimeService.createProcessInstanceQuery().processDefinitionId(definition.id)
        assert instances.count() == 2
        String id = instances.list()*.id.max { it as long }
        assert call("/flow/show?${query}")[1].contains('/flowui/menu/show?taskId=')
        assert call("/flow/showTablePagination?${query}&offset=0&max=1")[1].contains("/flowui/flow/showForPid/${id}")
        assert call("/flow/auditHistory?flowInstanceId=${id}")[1] =~ '<td>Approve</td><td>userTask</td>.*in progress'
        assert call("/flow/flowInstanceImage/${id}")[1].startsWith('\uFFFDPNG')
        String exported = call("/flow/saveToFile?id=${definition.id}")[1]
        assert exported.contains('id="release"') && exported.contains('name="Approve"')
        assert call("/flow/flowImage?deploymentId=${definition.deploymentId}&diagramResourceName=${definition.diagramResourceName}")[1].startsWith('\uFFFDPNG')

        assert call("/flow/deleteFlowInstance?flowInstanceId=${id}&${query}")[1].startsWith('/flow/show?')
        assert instances.count() == 1
        assert call("/flow/delete/release?resourcePath=release.bpmn20.xml") == [302, '/flow/list']
        assert definitions.count() == 0
    }

    @Test
    void newFlowsOpenInTheEditorAndAPackageImportsItsModels() {
        signIn('flowadmin', 'flowadmin')
        assert call('/flow/create?flowNameName=demo')[1] ==~ '/service/editor\\?id=\\d+/normal'
        assert call('/flow/edit/demo')[1] ==~ '/service/editor\\?id=\\d+/advanced'

        File folder = new File('target/package')
        new File(folder, 'p').mkdirs()
        new File(folder, 'p/imported.json').text = '{"resourceId":"canvas","properties":{},"stencil":{"id":"BPMNDiagram"},"childShapes":[]}'
        new File(folder, 'process_list.txt').text = '/p/imported.json'
        assert call("/flow/importPackage?path=${folder.absolutePath}")[1].contains('The package was imported')
        assert !folder.exists()
        assert call('/flow/edit/imported')[1] ==~ '/service/editor\\?id=\\d+/advanced'
        assert launcher.beans.repositoryService.createDeploymentQuery().deploymentName('imported').count() == 1
    }

    @Test
    void aFormTaskIsFilledWithEnvironmentPropertiesAndTheAuthorisationApprovesOrRejects() {
        def repository = launcher.beans.repositoryService
        launcher.beans.bpmnDeployService.deployModel('authorise.bpmn20.xml', getClass().getResourceAsStream('/authorise.bpmn20.xml'))
        def model = repository.newModel()
        model.name = 'authorise'
        repository.saveModel(model)
        repository.addModelEditorSource(model.id, '{"properties":{"environmentproperties":"qa"}}'.getBytes('UTF-8'))

        signIn('flowadmin', 'flowadmin')
        assert call('/environmentProperty/save', 'environment=qa&property=target&value=qa-host')[0] == 302
        for (int i = 0; i < 2; i++) {
            assert call('/flow/start?version=1&resourcePath=authorise.bpmn20.xml')[0] == 200
        }
        List fills = call('/task/list')[1].findAll(/taskId=(\d+)&taskInstanceName=Fill/) { it[1] }
        assert fills.size() == 2
        assert call("/menu/show?taskId=${fills[0]}")[1].contains('<input name="secret" type="password" value=""/>')
        assert call('/menu/submitUserForm', "taskId=${fills[0]}&secret=pw")[1].contains("form property 'version' is required")
        for (String fill in fills) {
            assert call('/menu/submitUserForm', "taskId=${fill}&version=1.0&secret=pw")[1].contains('The form was submitted')
        }
        List checks = call('/task/list')[1].findAll(/taskId=(\d+)&taskInstanceName=Check/) { it[1] }
        assert call("/menu/show?taskId=${checks[0]}")[1].contains('/menu/rejectTask')

        CookieHandler.default = new CookieManager()
        Gorm.withTransaction { launcher.beans.flowUserRoleService.addUserToRoles('tester', 'tester', 'FLOW_USER_ROLE') }
        signIn('tester', 'tester')
        assert call("/menu/show?taskId=${checks[0]}")[1] =~ 'not allowed to complete this step.*\\s*.*\\[Flow authority\\]'

        CookieHandler.default = new CookieManager()
        signIn('flowadmin', 'flowadmin')
        assert call('/menu/authoriseTask', "id=${checks[0]}&comment=ok")[1].contains('Step handled by flowadmin')
        assert call('/menu/rejectTask', "id=${checks[1]}&comment=no")[1].contains('Step handled by flowadmin')
        def history = launcher.beans.historyService
        List instances = checks.collect { history.createHistoricTaskInstanceQuery().taskId(it).singleResult().processInstanceId }
        assert instances.collect { history.createHistoricActivityInstanceQuery().processInstanceId(it).activityType('endEvent').singleResult().activityId } == ['released', 'rejected']
        assert history.createHistoricVariableInstanceQuery().processInstanceId(instances[0]).variableName('target').singleResult().value == 'qa-host'
    }

    @Test
    void usageIsReportedChartedAndUploadedToTheUploadRoleOnly() {
        def beans = launcher.beans
        [beans.workspaceConfigService.usageReportsDirectory(), beans.workspaceConfigService.usageUploadDirectory()]*.deleteDir()
        String xml = getClass().getResource('/release.bpmn20.xml').text.replace('sid-release', 'usage')
        beans.bpmnDeployService.deployModel('usage.bpmn20.xml', new ByteArrayInputStream(xml.getBytes('UTF-8')))
        signIn('flowadmin', 'flowadmin')
        assert call('/flow/start?version=1&resourcePath=usage.bpmn20.xml')[0] == 200
        def task = beans.taskService.createTaskQuery().processDefinitionKey('usage').singleResult()
        assert call('/menu/submitUserForm', "taskId=${task.id}&version=2")[1].contains('The form was submitted')

        beans.grailsApplication.config.flow.upload.with {
            loginUrl = base + '/login'
            authUrl = base + '/j_spring_security_check'
            usageUrl = base + '/upload/usage'
        }
        Gorm.withTransaction {
            new UserRole(authority: 'FLOW_USAGE_UPLOAD_ROLE').save(failOnError: true)
            beans.flowUserRoleService.addUserToRoles('flowupload', 'CHANGE_ME', 'FLOW_USAGE_UPLOAD_ROLE')
        }
        Gorm.withTransaction { beans.usageService.generateAndUploadUsageReport() }
        List uploaded = beans.workspaceConfigService.usageUploadDirectory().list()
        assert uploaded == [Gorm.withTransaction { beans.usageService.findCurrentArchive().file.name }]
        assert call('/upload/usage', '')[0] == 403

        assert call('/usage/show')[1].contains('<tr><td>usage</td><td>1</td>')
        assert call('/usage/downloadReport')[1].startsWith('PK')
        String flowId = URLEncoder.encode(task.processDefinitionId, 'UTF-8')
        assert call("/report/renderChart?flowId=${flowId}")[1].contains('<td>Approve</td><td>0.0 sec</td>')
        assert call("/report/renderSubchartDuration?actId=approve&actName=Approve&flowId=${flowId}")[1] =~ "<h2>Approve</h2>.*\\s*.*\\s*<tr><td>${task.processInstanceId}</td>"
    }

    @Test
    void theModelerPageLoadsSavesAndDeploysAModelWithTheConnectorStencils() {
        signIn('flowadmin', 'flowadmin')
        String id = (call('/flow/create?flowNameName=drawn')[1] =~ /id=(\d+)/)[0][1]
        assert call("/service/editor?id=${id}/normal")[1].contains("/flowui/modeler/model/${id}")
        assert call("/modeler/model/${id}/json")[1].contains('"name":"drawn"')
        List stencils = new JsonSlurper().parseText(call("/modeler/editor/stencilset/${id}/advanced")[1]).stencils*.id
        assert stencils.containsAll(['ScriptTask', 'FlowProcess_JIRA_Task', 'FlowProcess_Bamboo_Task', 'FlowProcess_subFlow'])

        Map model = [name: 'drawn', description: 'drawn', json_xml: getClass().getResource('/model.json').text,
                     svg_xml: '<svg xmlns="http://www.w3.org/2000/svg" width="40" height="20"/>']
        assert call("/modeler/model/${id}/save/normal", model.collect { k, v -> k + '=' + URLEncoder.encode(v, 'UTF-8') }.join('&'))[0] == 200
        assert launcher.beans.repositoryService.createProcessDefinitionQuery().processDefinitionKey('drawn').count() == 1
        assert call('/modeler/jira/items')[1].contains('{"value":"DEMO2","displayValue":"DEMO2"}')
        assert call('/modeler/flows/0')[0] == 500
    }

    @Test
    void aJiraStepRaisesAnIssueAndTheFlowGoesOnWhenItIsClosed() {
        JiraStandIn jira = new JiraStandIn().start(0)
        try {
            String url = "http://localhost:${jira.server.address.port}${JiraStandIn.ISSUE}"
            Holders.config.flow.jiraPlugin.issueCreateUrl = url
            Holders.config.flow.jiraPlugin.issueDetailUrl = url
            launcher.beans.bpmnDeployService.deployModel('tracked.bpmn20.xml', getClass().getResourceAsStream('/tracked.bpmn20.xml'))
            signIn('flowadmin', 'flowadmin')
            assert call('/flow/start?version=1&resourcePath=tracked.bpmn20.xml')[0] == 200
            assert jira.issues['DEMO-1'].fields.summary == 'Release 1'
            def status = launcher.beans.historyService.createHistoricVariableInstanceQuery().variableName('ISSUE_STATUS')
            eventually { status.count() }
            assert status.singleResult().value == 'Open'

            jira.issues['DEMO-1'].fields.status.name = 'Closed'
            def ended = launcher.beans.historyService.createHistoricProcessInstanceQuery().processDefinitionKey('tracked').finished()
            assert eventually { ended.count() } == 1
        } finally {
            jira.stop()
        }
    }

    @Test
    void aJenkinsStepBuildsThroughThePlugInAndAFailedBuildTakesTheFailurePath() {
        JenkinsStandIn jenkins = startJenkinsWithJob('build', 'built')
        try {
            def beans = launcher.beans
            signIn('flowadmin', 'flowadmin')
            assert call('/modeler/jenkins/jobs')[1].contains('{"value":"build","displayValue":"build"}')

            String flowId = beans.repositoryService.createProcessDefinitionQuery().processDefinitionKey('built').singleResult().id
            def ends = beans.historyService.createHistoricActivityInstanceQuery().activityType('endEvent').processDefinitionId(flowId)
            assert call('/flow/start?version=1&resourcePath=built.bpmn20.xml')[0] == 200
            assert eventually { ends.count() } == 1
            Jenkins.instance.getItem('build').nextResult = 'FAILURE'
            assert call('/flow/start?version=1&resourcePath=built.bpmn20.xml')[0] == 200
            assert eventually { ends.count() == 2 }
            assert ends.orderByHistoricActivityInstanceStartTime().asc().list()*.activityId == ['succeeded', 'failed']
            assert Jenkins.instance.getItem('build').builds*.number == [2, 1]
            assert call('/report/renderChartForFailTasks?flowId=' + URLEncoder.encode(flowId, 'UTF-8'))[1].contains('<tr><td>Build</td><td>1</td><td>1</td></tr>')
        } finally {
            jenkins.stop()
        }
    }

    @Test
    void aMailTaskAndTheAssigneesTaskNoticeReachTheMailServerOfTheSettings() {
        MailStandIn mail = new MailStandIn().start(0)
        try {
            launcher.beans.processEngine.processEngineConfiguration.with {
                mailServerPort = mail.server.portAllocated
                mailServerUseSSL = false
                mailServerUsername = null
            }
            launcher.beans.bpmnDeployService.deployModel('mailed.bpmn20.xml', getClass().getResourceAsStream('/mailed.bpmn20.xml'))
            signIn('flowadmin', 'flowadmin')
            assert call('/flow/start?version=1&resourcePath=mailed.bpmn20.xml')[0] == 200
            assert mail.messages*.to == ['team@company.example', 'flowadmin@company.example']
            assert mail.messages[0].text.contains('Subject: Release done')
        } finally {
            mail.stop()
        }
    }

    @Test
    void anScmChangeOfTheJenkinsJobStartsTheFlowOfItsMessageStartEvent() {
        JenkinsStandIn jenkins = startJenkinsWithJob('package', 'polled')
        try {
            def beans = launcher.beans
            def started = beans.historyService.createHistoricProcessInstanceQuery().processDefinitionKey('polled')
            beans.scmPollFlowService.startChangedFlows()
            assert started.count() == 0
            Jenkins.instance.getItem('package').scmChange = true
            assert beans.scmPollFlowService.startChangedFlows()*.id == [started.singleResult().id]
        } finally {
            jenkins.stop()
        }
    }
}
