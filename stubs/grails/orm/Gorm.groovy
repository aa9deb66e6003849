// Stand-in for GORM (Grails' persistence, not served): maps the @Entity classes onto tables of the
// database through a real Hibernate SessionFactory and gives them the GORM calls the code makes:
// get, list, count, findAll, findBy*/findAllBy* (And, Like), executeQuery, createCriteria, save
// (constraints checked, errors kept), delete, hasErrors, id and version.
package grails.orm

import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.Transaction
import org.hibernate.cfg.Configuration
import org.springframework.validation.BeanPropertyBindingResult
import org.springframework.validation.Errors

import java.lang.reflect.Modifier

class Gorm {
    static SessionFactory sessionFactory
    private static final Map<Object, Errors> ERRORS = Collections.synchronizedMap(new WeakHashMap<>())

    static SessionFactory init(String url, String user, String password, List<Class> domains) {
        Configuration cfg = new Configuration()
        [('hibernate.connection.url')          : url, ('hibernate.connection.username'): user,
         ('hibernate.connection.password')     : password, ('hibernate.dialect'): 'org.hibernate.dialect.H2Dialect',
         ('hibernate.hbm2ddl.auto')            : 'update', ('hibernate.auto_quote_keyword'): 'true',
         ('hibernate.current_session_context_class'): ThreadSessionContext.name,
         ('hibernate.allow_update_outside_transaction'): 'true'].each { k, v -> cfg.setProperty(k, v) }
        domains.each { cfg.addInputStream(new ByteArrayInputStream(mapping(it).getBytes('UTF-8'))) }
        sessionFactory = cfg.buildSessionFactory()
        domains.each { enhance(it) }
        sessionFactory
    }

    static Session getSession() { sessionFactory.currentSession }

    static void closeSession() {
        Session session = ThreadSessionContext.SESSION.get()
        ThreadSessionContext.SESSION.remove()
        if (session?.isOpen()) {
            session.close()
        }
    }

    /** Runs the closure in the thread's transaction, beginning and committing one when none is open. */
    static withTransaction(Closure work) {
        Transaction tx = session.transaction
        if (tx.isActive()) {
            return work()
        }
        tx.begin()
        try {
            def result = work()
            tx.commit()
            return result
        } catch (Throwable t) {
            if (tx.isActive()) {
                tx.rollback()
            }
            session.clear()
            throw t
        }
    }

    private static String snake(String name) {
        name.replaceAll(/([a-z0-9])([A-Z])/, '$1_$2').toLowerCase()
    }

    private static Map closureSettings(Class domain, String name) {
        Map settings = [:]
        Closure closure = domain.declaredFields.any { it.name == name && Modifier.isStatic(it.modifiers) } ? (Closure) domain."$name"?.clone() : null
        if (closure) {
            closure.resolveStrategy = Closure.DELEGATE_FIRST
            closure.delegate = new SettingsRecorder(settings: settings)
            closure.call()
        }
        settings
    }

    static List<java.lang.reflect.Field> persistentFields(Class domain) {
        domain.declaredFields.findAll {
            !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.synthetic &&
                    !(it.name in ['id', 'version', 'metaClass']) && !it.name.contains('$')
        }
    }

    private static String mapping(Class domain) {
        Map settings = closureSettings(domain, 'mapping')
        def column = { String prop -> settings[prop] instanceof Map && settings[prop].column ? settings[prop].column : snake(prop) }
        boolean assigned = domain.declaredFields.find { it.name == 'id' }?.type == String
        StringBuilder xml = new StringBuilder('<?xml version="1.0"?><!DOCTYPE hibernate-mapping PUBLIC "-//Hibernate/Hibernate Mapping DTD 3.0//EN" "http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd"><hibernate-mapping>')
        xml << "<class name=\"${domain.name}\" table=\"${settings.table ?: snake(domain.simpleName)}\" lazy=\"false\" mutable=\"${settings.mutable != false}\">"
        xml << "<id name=\"id\" column=\"${column('id')}\" type=\"${assigned ? 'string' : 'long'}\"><generator class=\"${assigned ? 'assigned' : 'native'}\"/></id>"
        if (settings.version != false) {
            xml << '<version name="version" column="version" type="long"/>'
        }
        persistentFields(domain).each { field ->
            if (field.type.isAnnotationPresent(grails.persistence.Entity)) {
                xml << "<many-to-one name=\"${field.name}\" class=\"${field.type.name}\" column=\"${snake(field.name)}_id\" lazy=\"false\"/>"
            } else {
                xml << "<property name=\"${field.name}\" column=\"${column(field.name)}\"${field.type == String ? ' length="4000"' : ''}/>"
            }
        }
        xml << '</class></hibernate-mapping>'
        xml.toString()
    }

    private static Object convertId(Class domain, id) {
        if (id == null || id == '') {
            return null
        }
        domain.declaredFields.find { it.name == 'id' }?.type == String ? id.toString() : (id instanceof Number ? id.longValue() : (id.toString().isLong() ? id.toString().toLong() : null))
    }

    private static List query(String hql, Map params, Map paging = [:]) {
        def q = session.createQuery(hql)
        params.each { k, v -> v instanceof Collection ? q.setParameterList(k, v) : q.setParameter(k, v) }
        if (paging.max != null) {
            q.maxResults = paging.max as int
        }
        if (paging.offset) {
            q.firstResult = paging.offset as int
        }
        q.list()
    }

    private static List finder(Class domain, String expression, Object[] args, Map paging = [:]) {
        List<String> where = []
        Map params = [:]
        expression.split('And').eachWithIndex { String part, int i ->
            boolean like = part.endsWith('Like')
            String prop = (like ? part[0..-5] : part).uncapitalize()
            where << (args[i] == null ? "e.$prop is null" : "e.$prop ${like ? 'like' : '='} :p$i")
            if (args[i] != null) {
                params["p$i"] = prop == 'id' ? convertId(domain, args[i]) : args[i]
            }
        }
        query("from ${domain.name} e where ${where.join(' and ')}", params, paging)
    }

    /** The constraints of `static constraints`, with Grails' defaults (not nullable). */
    static Errors validate(Object instance) {
        Class domain = instance.getClass()
        Map constraints = closureSettings(domain, 'constraints')
        Errors errors = new BeanPropertyBindingResult(instance, domain.simpleName.uncapitalize())
        persistentFields(domain).each { field ->
            Map rules = constraints[field.name] instanceof Map ? constraints[field.name] : [:]
            def value = instance."${field.name}"
            if (value == null && !rules.nullable) {
                errors.rejectValue(field.name, 'default.null.message', [field.name, domain.simpleName] as Object[], "Property [${field.name}] of class [${domain.simpleName}] cannot be null")
            } else if (rules.blank == false && value instanceof String && !value.trim()) {
                errors.rejectValue(field.name, 'default.blank.message', [field.name, domain.simpleName] as Object[], "Property [${field.name}] of class [${domain.simpleName}] cannot be blank")
            } else if (rules.unique && value != null && finder(domain, field.name.capitalize(), [value] as Object[]).any { it.id != instance.id }) {
                errors.rejectValue(field.name, 'default.not.unique.message', [field.name, domain.simpleName, value] as Object[], "Property [${field.name}] of class [${domain.simpleName}] with value [${value}] must be unique")
            }
        }
        ERRORS[instance] = errors
        errors
    }

    /** Binds request-style values by name as Grails does: id and version are left out, '' is null. */
    static bind(Object instance, Map values) {
        values.each { key, value ->
            MetaProperty prop = key in ['id', 'version'] ? null : instance.hasProperty(key.toString())
            if (prop && prop.type != Object && value instanceof String) {
                value = value == '' ? null : prop.type == String ? value : prop.type in [boolean, Boolean] ? value in ['on', 'true'] : value.asType(prop.type)
            }
            if (prop) {
                instance."$key" = value
            }
        }
        instance
    }

    static void enhance(Class domain) {
        def mc = domain.metaClass
        mc.constructor = { Map values -> bind(domain.newInstance(), values) }
        mc.setProperties = { Map values -> bind(delegate, values) }
        mc.static.get = { id -> withTransaction { def key = convertId(domain, id); key == null ? null : session.get(domain, key) } }
        mc.static.list = { Map paging = [:] ->
            withTransaction { query("from ${domain.name} e" + (paging.sort ? " order by e.${paging.sort} ${paging.order == 'desc' ? 'desc' : 'asc'}" : ''), [:], paging) }
        }
        mc.static.count = { -> withTransaction { query("select count(*) from ${domain.name}", [:])[0] as int } }
        mc.static.exists = { id -> get(id) != null }
        mc.static.findAll = { -> withTransaction { query("from ${domain.name}", [:]) } }
        mc.static.executeQuery = { String hql, Map params = [:] -> withTransaction { query(hql, params) } }
        mc.static.createCriteria = { -> [list: { Map paging = [:] -> list(paging) }] }
        mc.static.methodMissing = { String name, args ->
            def matcher = name =~ /^(findAllBy|findBy)(\w+)$/
            if (!matcher.matches()) {
                throw new MissingMethodException(name, domain, args)
            }
            Object[] values = args as Object[]
            Map paging = values && values[-1] instanceof Map && matcher[0][2].split('And').size() < values.size() ? values[-1] : [:]
            List found = withTransaction { finder(domain, matcher[0][2], values, paging) }
            matcher[0][1] == 'findBy' ? (found ? found[0] : null) : found
        }
        mc.save = { Map options = [:] ->
            def instance = delegate
            if (validate(instance).hasErrors()) {
                if (options.failOnError) {
                    throw new IllegalStateException("Validation of ${domain.simpleName} failed: ${ERRORS[instance].allErrors*.defaultMessage}")
                }
                return null
            }
            withTransaction {
                session.saveOrUpdate(instance)
                session.flush()
            }
            instance
        }
        mc.delete = { Map options = [:] ->
            def instance = delegate
            withTransaction {
                session.delete(instance)
                session.flush()
            }
        }
        mc.validate = { -> !validate(delegate).hasErrors() }
        mc.hasErrors = { -> ERRORS[delegate]?.hasErrors() ?: false }
        mc.getErrors = { -> ERRORS[delegate] ?: (ERRORS[delegate] = new BeanPropertyBindingResult(delegate, domain.simpleName.uncapitalize())) }
    }
}

/** Records the calls of a domain class's `static mapping` or `static constraints` closure. */
class SettingsRecorder {
    Map settings

    def methodMissing(String prop, args) { settings[prop] = args.length == 1 ? args[0] : args.toList() }
}
