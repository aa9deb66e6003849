// Compiler configuration standing in for Grails' artefact enhancement: Grails gives every
// service, controller, tag library and BootStrap a `log`; here each class that declares no log gets one.
import groovy.util.logging.Commons

withConfig(configuration) {
    source(classValidator: { cn ->
        !cn.isInterface() && !cn.isEnum() && cn.outerClass == null && cn.getField('log') == null &&
                !cn.annotations.any { it.classNode.nameWithoutPackage in ['Commons', 'Slf4j', 'Log', 'Log4j'] }
    }) {
        ast(Commons)
    }
}
