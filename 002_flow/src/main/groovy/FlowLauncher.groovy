/*
 * Starts flowui without Grails: reads FlowConfig for the current environment (plus the settings
 * file named by -Dflow.settings), builds the Activiti engine and the Hibernate session factory on one
 * H2 database, creates every service once and injects beans by property name, runs BootStrap and
 * serves the controllers under /flowui with embedded Jetty on -Dflow.port (8080).
 */
import au.com.cylalio.flow.activiti.ProcessDefinitionExecutionHistory
import au.com.cylalio.flow.activiti.forms.PasswordFormType
import au.com.cylalio.flow.environment.EnvironmentProperty
import au.com.cylalio.flow.modeler.EnvironmentPropertiesRestResource
import au.com.cylalio.flow.modeler.ExistingBambooRestResourceService
import au.com.cylalio.flow.modeler.ExistingFlowRestResourceService
import au.com.cylalio.flow.modeler.ExistingJenkinJobListRestResourceService
import au.com.cylalio.flow.modeler.ExistingJiraRestResourceService
import au.com.cylalio.flow.modeler.ExistingSmartCloudRestResourceService
import au.com.cylalio.flow.modeler.ImageStencilsRestResource
import au.com.cylalio.flow.modeler.ModelDataRestResource
import au.com.cylalio.flow.modeler.ModelSaveRestResourceService
import au.com.cylalio.flow.modeler.StencilsetRestResource
import au.com.cylalio.flow.modeler.FlowBpmnUserTaskParseHandlerService
import au.com.cylalio.flow.plugins.FlowPlugin
import au.com.cylalio.flow.usage.UsageReportPeriod
import au.com.cylalio.security.FlowHttpSessionListener
import au.com.cylalio.security.UserPrincipal
import au.com.cylalio.security.UserPrincipalUserRole
import au.com.cylalio.security.UserRole
import grails.converters.JSON
import grails.converters.XML
import grails.orm.Gorm
import grails.plugins.springsecurity.SignInFilter
import grails.plugins.springsecurity.UserPrincipalIdentityManager
import grails.util.Environment
import grails.util.Holders
import grails.web.ControllerServlet
import modeler.EditorServlet
import org.activiti.engine.ProcessEngine
import org.activiti.rest.editor.model.ModelEditorJsonRestResource
import org.activiti.engine.impl.cfg.StandaloneProcessEngineConfiguration
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.FilterHolder
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.h2.jdbcx.JdbcDataSource
import org.restlet.resource.ResourceServlet
import org.springframework.context.support.ResourceBundleMessageSource

import org.codehaus.groovy.runtime.DefaultGroovyMethods

import javax.servlet.DispatcherType
import java.lang.reflect.Modifier

class FlowLauncher {

    static final List<Class> DOMAINS = [EnvironmentProperty, ProcessDefinitionExecutionHistory, FlowPlugin, UsageReportPeriod,
                                        UserPrincipal, UserRole, UserPrincipalUserRole]

    /** The modeler's REST resources, under /flowui/modeler (open to all, as interceptUrlMap says). */
    static final Map<String, Class> RESOURCES = ['/model/data/{type}'                : ModelDataRestResource,
                                                 '/model/{modelId}/save/{editorType}': ModelSaveRestResourceService,
                                                 '/model/{modelId}/json'             : ModelEditorJsonRestResource,
                                                 '/editor/stencilset/{modelId}/{editorType}': StencilsetRestResource,
                                                 '/stencil/image/{plugin}/{name}'    : ImageStencilsRestResource,
                                                 '/environments/{list}'              : EnvironmentPropertiesRestResource,
                                                 '/flows/{currentModelId}'           : ExistingFlowRestResourceService,
                                                 '/jenkins/jobs'                     : ExistingJenkinJobListRestResourceService,
                                                 '/jira/items'                       : ExistingJiraRestResourceService,
                                                 '/bamboo/items'                     : ExistingBambooRestResourceService,
                                                 '/smartcloud/items'                 : ExistingSmartCloudRestResourceService]

    /** The usage report is generated and uploaded a minute after start, then once an hour. */
    static final long USAGE_DELAY = 60 * 1000L, USAGE_PERIOD = 60 * 60 * 1000L
    /** Flows with a message start event are started when their Jenkins job's SCM changed, polled each minute. */
    static final long SCM_POLL_PERIOD = 60 * 1000L

    final Map<String, Object> beans = [:]
    Server server
    Timer timer
    def bootStrap

    static ConfigObject loadConfig() {
        ConfigSlurper slurper = new ConfigSlurper(Environment.currentEnvironment.name)
        ConfigObject config = slurper.parse(FlowLauncher.classLoader.loadClass('FlowConfig'))
        String settings = System.getProperty('flow.settings')
        if (settings) {
            config.merge(slurper.parse(new File(settings).toURI().toURL()))
        }
        config
    }

    /** Creates the engine, the services and BootStrap's work; the web layer is started by start(). */
    FlowLauncher init(ConfigObject config) {
        Holders.config = config
        def grailsApplication = new Expando(config: config)
        Holders.grailsApplication = grailsApplication
        String url = config.dataSource.url ?: 'jdbc:h2:mem:flow;DB_CLOSE_DELAY=-1'
        new File('plugins/jars').mkdirs()

        JdbcDataSource dataSource = new JdbcDataSource(url: url, user: 'sa', password: '')
        beans.dataSource = dataSource
        beans.grailsApplication = grailsApplication
        beans.sessionFactory = Gorm.init(url, 'sa', '', DOMAINS)
        beans.messageSource = new ResourceBundleMessageSource(basenames: ['messages'] as String[], defaultEncoding: 'UTF-8', useCodeAsDefaultMessage: true)

        def flow = config.flow
        StandaloneProcessEngineConfiguration engineConfig = new StandaloneProcessEngineConfiguration()
        engineConfig.dataSource = dataSource
        engineConfig.databaseSchemaUpdate = flow.schemaStrategy ?: 'true'
        engineConfig.history = flow.historyLevel ?: 'audit'
        engineConfig.jobExecutorActivate = true
        engineConfig.mailServerHost = flow.mailServerHost ?: 'localhost'
        engineConfig.mailServerPort = (flow.mailServerPort ?: '25') as int
        engineConfig.mailServerDefaultFrom = flow.mailServerDefaultFrom ?: 'flow@localhost'
        engineConfig.mailServerUsername = flow.mailServerUsername ?: null
        engineConfig.mailServerPassword = flow.mailServerPassword ?: null
        engineConfig.mailServerUseSSL = flow.mailServerUseSSL ?: false
        engineConfig.customFormTypes = [new PasswordFormType()]
        engineConfig.customSessionFactories = [new UserPrincipalIdentityManager()]
        beans.flowBpmnUserTaskParseHandlerService = new FlowBpmnUserTaskParseHandlerService()
        engineConfig.postBpmnParseHandlers = [beans.flowBpmnUserTaskParseHandlerService]
        engineConfig.beans = beans
        ProcessEngine engine = engineConfig.buildProcessEngine()
        beans.processEngine = engine
        ['runtimeService', 'taskService', 'repositoryService', 'historyService', 'formService', 'identityService', 'managementService'].each {
            beans[it] = engine."$it"
        }
        // Services are created once the engine is registered, as some take it in their initialisers.
        classesOf('au/com/cylalio').findAll { it.simpleName.endsWith('Service') && isBean(it) }.each {
            beans.putIfAbsent(it.simpleName[0].toLowerCase() + it.simpleName[1..-1], it.newInstance())
        }
        beans.values().each { inject(it) }
        RESOURCES.values().each { inject(it) }
        classesOf('au/com/cylalio').each { Class type ->
            type.metaClass.asType = { Class target -> target == XML ? new XML(delegate) : target == JSON ? new JSON(delegate) : DefaultGroovyMethods.asType(delegate, target) }
        }
        Holders.applicationContext = beans

        beans.workspaceConfigService.modelerRepository().mkdirs()
        bootStrap = inject(getClass().classLoader.loadClass('BootStrap').newInstance())
        Gorm.withTransaction { bootStrap.init(null) }
        Gorm.closeSession()
        this
    }

    FlowLauncher start(int port) {
        def controllers = classesOf('au/com/cylalio').findAll { it.simpleName.endsWith('Controller') }
        def tagLib = inject(getClass().classLoader.loadClass('LogTagLib').newInstance())
        ControllerServlet servlet = new ControllerServlet(controllers, beans.messageSource, [logMsg: tagLib.logMsg], { inject(it) })
        server = new Server(port)
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS)
        context.contextPath = '/flowui'
        context.addServlet(new ServletHolder(servlet), '/*')
        context.addServlet(new ServletHolder(new ResourceServlet(RESOURCES, { inject(it) })), '/modeler/*')
        context.addServlet(new ServletHolder(new EditorServlet()), '/service/editor')
        context.addFilter(new FilterHolder(new SignInFilter(Holders.config.grails.plugins.springsecurity.interceptUrlMap)), '/*', EnumSet.of(DispatcherType.REQUEST))
        context.sessionHandler.addEventListener(new FlowHttpSessionListener())
        server.handler = context
        server.start()
        timer = new Timer('flowui', true)
        timer.schedule(task { beans.usageService.generateAndUploadUsageReport() }, USAGE_DELAY, USAGE_PERIOD)
        timer.schedule(task { beans.scmPollFlowService.startChangedFlows() }, SCM_POLL_PERIOD, SCM_POLL_PERIOD)
        this
    }

    private static TimerTask task(Closure work) {
        { ->
            try {
                Gorm.withTransaction(work)
            } catch (Exception e) {
                e.printStackTrace()
            } finally {
                Gorm.closeSession()
            }
        } as TimerTask
    }

    void stop() {
        timer?.cancel()
        server?.stop()
        bootStrap?.destroy()
        beans.processEngine?.close()
    }

    def inject(target) {
        target.metaClass.properties.each { prop ->
            if (beans.containsKey(prop.name) && !Modifier.isFinal(prop.modifiers) && (Modifier.isStatic(prop.modifiers) || !(target instanceof Class)) && target[prop.name] == null) {
                target[prop.name] = beans[prop.name]
            }
        }
        // Public fields, such as JenkinsBuildStepService.jenkinsCliService, are wired by name too.
        target.getClass().fields.findAll { beans.containsKey(it.name) && !Modifier.isStatic(it.modifiers) && it.get(target) == null }.each {
            it.set(target, beans[it.name])
        }
        target
    }

    private static boolean isBean(Class type) {
        !type.isInterface() && !Modifier.isAbstract(type.modifiers) && type.enclosingClass == null &&
                !org.restlet.resource.ServerResource.isAssignableFrom(type)
    }

    static List<Class> classesOf(String packagePath) {
        List<Class> classes = []
        FlowLauncher.classLoader.getResources(packagePath).each { URL url ->
            if (url.protocol == 'file') {
                File root = new File(url.toURI())
                root.eachFileRecurse { File f ->
                    if (f.name.endsWith('.class') && !f.name.contains('$')) {
                        classes << FlowLauncher.classLoader.loadClass(packagePath.replace('/', '.') + '.' + (f.path - root.path - '.class').substring(1).replace(File.separator, '.'))
                    }
                }
            }
        }
        classes
    }

    static void main(String[] args) {
        FlowLauncher launcher = new FlowLauncher().init(loadConfig()).start((System.getProperty('flow.port') ?: '8080') as int)
        Runtime.runtime.addShutdownHook { launcher.stop() }
        println "flowui started on http://localhost:${launcher.server.URI.port}/flowui/"
        launcher.server.join()
    }
}
