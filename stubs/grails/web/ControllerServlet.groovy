// Stand-in for Grails' web layer (Grails is not served): serves /<controller>/<action>/<id> by
// calling that controller's action with params, typed arguments or a command object bound from the
// request, and gives controllers render, redirect, message, params, request, response, session and
// flash. Views are Groovy templates (SimpleTemplateEngine) under views/ on the class path:
// views/<controller>/<view>.gsp and views/<controller>/_<template>.gsp.
package grails.web

import grails.converters.JSON
import grails.converters.XML
import grails.orm.Gorm
import groovy.text.SimpleTemplateEngine
import groovy.text.Template
import org.apache.commons.fileupload.disk.DiskFileItemFactory
import org.apache.commons.fileupload.servlet.ServletFileUpload
import org.springframework.context.MessageSource
import org.springframework.context.MessageSourceResolvable
import org.springframework.web.multipart.commons.CommonsMultipartFile

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import java.lang.reflect.Method

class ControllerServlet extends HttpServlet {
    final Map<String, Class> controllers = [:]
    final Closure injector
    final MessageSource messageSource
    final Map<String, Closure> tags
    private final Map<String, Template> templates = [:]
    private final SimpleTemplateEngine engine = new SimpleTemplateEngine()

    ControllerServlet(List<Class> controllerClasses, MessageSource messageSource, Map<String, Closure> tags, Closure injector) {
        this.messageSource = messageSource
        this.tags = tags
        this.injector = injector
        controllerClasses.each { Class c ->
            controllers[c.simpleName[0].toLowerCase() + c.simpleName[1..-1].replaceAll(/Controller$/, '')] = c
            enhance(c)
        }
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp) {
        List<String> parts = (req.pathInfo ?: '/').split('/').findAll()
        if (!parts) {
            resp.sendRedirect(req.contextPath + '/flow/list')
            return
        }
        Class type = controllers[parts[0]]
        if (!type) {
            resp.sendError(404)
            return
        }
        def controller = type.newInstance()
        injector(controller)
        String action = parts.size() > 1 ? parts[1] : (type.declaredFields.any { it.name == 'defaultAction' } ? type.defaultAction : 'index')
        RequestContext ctx = new RequestContext(controllerName: parts[0], actionName: action, response: new ResponseFacade(resp),
                request: new RequestFacade(request: req), session: new SessionFacade(session: req.getSession(true)))
        ctx.params = new ParamsMap()
        req.parameterMap.each { k, v -> ctx.params[k] = v.length == 1 ? v[0] : v.toList() }
        if (ServletFileUpload.isMultipartContent(req)) {
            new ServletFileUpload(new DiskFileItemFactory()).parseRequest(req).each {
                it.isFormField() ? ctx.params.put(it.fieldName, it.getString('UTF-8')) : ctx.request.files.put(it.fieldName, new CommonsMultipartFile(it))
            }
        }
        if (parts.size() > 2) {
            ctx.params.id = parts[2..-1].join('/')
        }
        Map allowed = type.declaredFields.any { it.name == 'allowedMethods' } ? type.allowedMethods : [:]
        if (allowed[action] && allowed[action] != req.method) {
            resp.sendError(405)
            return
        }
        ctx.params.controller = parts[0]
        ctx.params.action = action
        ctx.flash = (Map) ctx.session['flash.next'] ?: [:]
        ctx.session.removeAttribute('flash.next')
        RequestContext.CURRENT.set(ctx)
        try {
            def result = Gorm.withTransaction { invoke(controller, action, ctx) }
            if (!ctx.committed && !ctx.response.written && !resp.committed) {
                controller.render(view: action, model: result instanceof Map ? result : [:])
            }
        } finally {
            RequestContext.CURRENT.remove()
            Gorm.closeSession()
        }
    }

    private invoke(controller, String action, RequestContext ctx) {
        Method method = controller.getClass().methods.find { it.name == action && it.declaringClass == controller.getClass() }
        if (method) {
            Object[] args = method.parameters.collect { bind(it.type, it.name, ctx.params) }
            return method.invoke(controller, args)
        }
        def closure = controller.getClass().declaredFields.any { it.name == action } ? controller."$action" : null
        if (closure instanceof Closure) {
            return closure.call()
        }
        ctx.response.sendError(404)
        ctx.committed = true
    }

    private static bind(Class type, String name, Map params) {
        String value = params[name] instanceof List ? params[name][0] : params[name]
        switch (type) {
            case [Integer, int]: return value?.isInteger() ? value.toInteger() : (type == int ? 0 : null)
            case [Long, long]: return value?.isLong() ? value.toLong() : (type == long ? 0L : null)
            case String: return value
            case Object: return params[name]
        }
        def command = type.newInstance()
        params.each { String key, v ->
            def target = command
            List<String> path = key.split(/\./).toList()
            try {
                path[0..-2].each { step ->
                    def m = step =~ /(\w+)\[(\d+)\]/
                    target = m.matches() ? target."${m[0][1]}"[m[0][2] as int] : target."$step"
                }
                if (target.hasProperty(path[-1])) {
                    target."${path[-1]}" = v
                }
            } catch (MissingPropertyException ignored) {
            }
        }
        command
    }

    private String render(RequestContext ctx, String name, boolean template, Map model) {
        String path = name.startsWith('/') ? "views${name}" : "views/${ctx.controllerName}/${name}"
        if (template) {
            path = path.replaceAll(/([^\/]+)$/, '_$1')
        }
        Template compiled = templates[path]
        if (!compiled) {
            URL url = getClass().classLoader.getResource("${path}.gsp")
            if (!url) {
                throw new FileNotFoundException("No view ${path}.gsp")
            }
            compiled = templates[path] = engine.createTemplate(url.getText('UTF-8'))
        }
        Map binding = [params: ctx.params, flash: ctx.flash, request: ctx.request, session: ctx.session,
                       controllerName: ctx.controllerName, actionName: ctx.actionName,
                       link: { Map a -> link(ctx, a) }, message: { Map a -> message(a) }, g: [message: { Map a -> message(a) }],
                       render: { Map a -> render(ctx, a.template, true, (Map) (a.model ?: [:])) }]
        compiled.make(binding + tags + model).toString()
    }

    String link(RequestContext ctx, Map a) {
        String base = ctx.request.contextPath + '/' + (a.controller ?: ctx.controllerName) + '/' + (a.action ?: (a.controller ? '' : ctx.actionName))
        String query = ((Map) (a.params ?: [:])).collect { k, v -> URLEncoder.encode(k.toString(), 'UTF-8') + '=' + URLEncoder.encode(v?.toString() ?: '', 'UTF-8') }.join('&')
        base + (a.id != null ? '/' + a.id : '') + (query ? '?' + query : '')
    }

    String message(Map a) {
        if (a.error) {
            return messageSource.getMessage((MessageSourceResolvable) a.error, Locale.ENGLISH)
        }
        messageSource.getMessage((String) a.code, (a.args ?: []) as Object[], (String) (a.default ?: a.code), Locale.ENGLISH)
    }

    private void enhance(Class type) {
        ControllerServlet servlet = this
        def mc = type.metaClass
        mc.getParams = { -> RequestContext.CURRENT.get().params }
        mc.getRequest = { -> RequestContext.CURRENT.get().request }
        mc.getResponse = { -> RequestContext.CURRENT.get().response }
        mc.getSession = { -> RequestContext.CURRENT.get().session }
        mc.getFlash = { -> RequestContext.CURRENT.get().flash }
        mc.getActionName = { -> RequestContext.CURRENT.get().actionName }
        mc.getControllerName = { -> RequestContext.CURRENT.get().controllerName }
        mc.getR = { -> [layoutResources: { Map a -> '' }] }
        mc.message = { Map a -> servlet.message(a) }
        mc.render = { Object text ->
            RequestContext ctx = RequestContext.CURRENT.get()
            if (text instanceof Map) {
                Map a = (Map) text
                if (a.status) {
                    ctx.response.status = a.status as int
                }
                if (a.view || a.template) {
                    text = servlet.render(ctx, (String) (a.view ?: a.template), !a.view, (Map) (a.model ?: [:]))
                } else {
                    text = a.text
                }
                ctx.response.contentType = a.contentType ?: 'text/html;charset=UTF-8'
            } else {
                ctx.response.contentType = text instanceof JSON ? 'application/json;charset=UTF-8' : text instanceof XML ? 'text/xml;charset=UTF-8' : 'text/html;charset=UTF-8'
            }
            ctx.response.writer.write(text?.toString() ?: '')
            ctx.committed = true
        }
        mc.redirect = { Map a ->
            RequestContext ctx = RequestContext.CURRENT.get()
            if (ctx.flash) {
                ctx.session['flash.next'] = ctx.flash
            }
            String target = a.url ?: a.uri ? ctx.request.contextPath + a.uri : servlet.link(ctx, a.controller ? a : a + [controller: ctx.controllerName])
            ctx.response.sendRedirect(target.toString())
            ctx.committed = true
        }
    }
}
