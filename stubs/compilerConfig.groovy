// Compiler configuration standing in for Grails' compile-time enhancement (Grails is not served):
// every class that declares no log gets one, as Grails gives its artefacts; every @Entity class gets
// the id and version properties GORM adds; parameter names are kept so that actions' typed
// arguments can be bound from request parameters.
import groovy.util.logging.Commons
import org.codehaus.groovy.ast.ClassHelper
import org.codehaus.groovy.ast.ClassNode
import org.codehaus.groovy.ast.PropertyNode

import java.lang.reflect.Modifier

configuration.parameters = true

withConfig(configuration) {
    source(classValidator: { cn ->
        !cn.isInterface() && !cn.isEnum() && cn.outerClass == null && cn.getField('log') == null &&
                !cn.annotations.any { it.classNode.nameWithoutPackage in ['Commons', 'Slf4j', 'Log', 'Log4j'] }
    }) {
        ast(Commons)
    }
    inline(phase: 'CONVERSION') { source, context, ClassNode cn ->
        if (cn.annotations.any { it.classNode.nameWithoutPackage == 'Entity' }) {
            ['id', 'version'].each { name ->
                if (!cn.getProperty(name)) {
                    cn.addProperty(new PropertyNode(name, Modifier.PUBLIC, ClassHelper.Long_TYPE, cn, null, null, null))
                }
            }
        }
    }
}
