// Stand-in for Restlet's router and servlet adapter (Restlet is not served): serves each
// ServerResource class under a URI template such as /model/{modelId}/save, puts the template's
// values into request.attributes, calls the class's @Get or @Put method (a Form from the request
// parameters for @Put) and writes what it returns with the status it set.
package org.restlet.resource

import org.restlet.data.Form
import org.restlet.representation.Representation

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import java.lang.reflect.Method

class ResourceServlet extends HttpServlet {
    final Map<String, Class> routes
    final Closure injector

    ResourceServlet(Map<String, Class> routes, Closure injector) {
        this.routes = routes
        this.injector = injector
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp) {
        String path = req.pathInfo ?: '/'
        def route = routes.find { template, type -> path ==~ pattern(template) }
        if (!route) {
            resp.sendError(404)
            return
        }
        List<String> names = (route.key =~ /\{(\w+)}/).collect { it[1] }
        def values = (path =~ pattern(route.key))[0]
        ServerResource resource = injector(route.value.newInstance())
        names.eachWithIndex { String name, int i -> resource.request.attributes[name] = URLDecoder.decode(values[i + 1], 'UTF-8') }
        Class annotation = req.method == 'PUT' || req.method == 'POST' ? Put : Get
        Method method = route.value.methods.find { it.isAnnotationPresent(annotation) }
        if (!method) {
            resp.sendError(405)
            return
        }
        Form form = new Form()
        req.parameterMap.each { k, v -> v.each { form.add(k, it) } }
        if (req.method == 'PUT') {
            req.inputStream.getText('UTF-8').split('&').findAll().each {
                List<String> pair = it.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') }
                form.add(pair[0], pair.size() > 1 ? pair[1] : '')
            }
        }
        Object[] args = method.parameters.collect { it.type == Form ? form : resource.request.attributes[it.name] }
        def result = method.invoke(resource, args)
        resp.status = resource.status.code
        if (result instanceof Representation) {
            resp.contentType = result.mediaType.toString()
            result.write(resp.outputStream)
        } else if (result != null) {
            resp.contentType = 'application/json;charset=UTF-8'
            resp.writer.write(result.toString())
        }
    }

    private static String pattern(String template) {
        template.replaceAll(/\{\w+}/, '([^/]+)')
    }
}
