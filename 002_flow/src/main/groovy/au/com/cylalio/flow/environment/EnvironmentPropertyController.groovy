/*
 * A Grails controller for create, list, edit, update and delete screens over EnvironmentProperty
 * records. The list action pages through all records, or filters by substring match when any
 * search field is submitted. Every write action persists with an immediate flush. On a validation
 * failure the form is re-rendered with the instance and its errors; on success the action
 * redirects with a flash message. Update also checks the submitted version before it copies in the
 * request parameters.
 */
package au.com.cylalio.flow.environment

import org.springframework.dao.DataIntegrityViolationException

class EnvironmentPropertyController {

    /**
     * Only save, update and delete are limited to POST; the other actions accept any method.
     */
    static allowedMethods = [save: "POST", update: "POST", delete: "POST"]

    def index() {
        redirect(action: "list", params: params)
    }

    def list(Integer max) {
        // The page size defaults to 30 and is capped at 100, so max=500 becomes 100.
        params.max = Math.min(max ?: 30, 100)
        EnvironmentProperty searchKey = new EnvironmentProperty()
        List environmentList = []
        Integer totalRecords = 0
        // search with LIKE on all three fields when any search field was submitted
        if (params.environment || params.property || params.value) {
            // searchKey is returned in the model so the view receives the submitted search values.
            searchKey.setEnvironment(params.list('environment')[0])
            searchKey.setProperty(params.list('property')[0])
            searchKey.setValue(params.list('value')[0])
            // The total is found by running the unpaged query and sizing the result, which loads
            // every matching row. Each term is wrapped in % so it matches anywhere in the field.
            totalRecords = EnvironmentProperty.findAllByEnvironmentLikeAndPropertyLikeAndValueLike("%" + params.list('environment')[0] + "%", "%" + params.list('property')[0] + "%", "%" + params.list('value')[0] + "%").size()
            // The same query is run again, limited by max and offset, to get just the current
            // page.
            environmentList = EnvironmentProperty.findAllByEnvironmentLikeAndPropertyLikeAndValueLike("%" + params.list('environment')[0] + "%", "%" + params.list('property')[0] + "%", "%" + params.list('value')[0] + "%", [max: params.max, offset: params.offset])
        }
        else {
            // list(params) applies max, offset and any sort or order parameters directly.
            environmentList = EnvironmentProperty.list(params)
            totalRecords = EnvironmentProperty.count()
        }
        ["environmentPropertyInstanceList": environmentList, "environmentPropertyInstanceTotal": totalRecords, "searchKey": searchKey]
    }

    def create() {
        [environmentPropertyInstance: new EnvironmentProperty(params)]
    }

    def save() {
        def environmentPropertyInstance = new EnvironmentProperty(params)
        // save returns null when validation fails. flush: true writes at once, so the generated id
        // is available for the message and redirect.
        if (!environmentPropertyInstance.save(flush: true)) {
            render(view: "create", model: [environmentPropertyInstance: environmentPropertyInstance])
            return
        }

        flash.message = message(code: 'default.created.message', args: [message(code: 'environmentProperty.label', default: 'EnvironmentProperty'), environmentPropertyInstance.id])
        redirect(action: "edit", id: environmentPropertyInstance.id)
    }

    def edit(Long id) {
        def environmentPropertyInstance = EnvironmentProperty.get(id)
        if (!environmentPropertyInstance) {
            flash.message = message(code: 'default.not.found.message', args: [message(code: 'environmentProperty.label', default: 'EnvironmentProperty'), id])
            redirect(action: "list")
            return
        }

        [environmentPropertyInstance: environmentPropertyInstance]
    }

    def update(Long id, Long version) {
        def environmentPropertyInstance = EnvironmentProperty.get(id)
        if (!environmentPropertyInstance) {
            flash.message = message(code: 'default.not.found.message', args: [message(code: 'environmentProperty.label', default: 'EnvironmentProperty'), id])
            redirect(action: "list")
            return
        }

        // version is the value the edit form was loaded with. If the stored version is higher, for
        // example 4 against 3, another save happened in between. The edit is rejected without
        // binding any changes, and the check is skipped when no version is sent.
        if (version != null) {
            if (environmentPropertyInstance.version > version) {
                environmentPropertyInstance.errors.rejectValue("version", "default.optimistic.locking.failure",
                          [message(code: 'environmentProperty.label', default: 'EnvironmentProperty')] as Object[],
                          "Another user has updated this EnvironmentProperty while you were editing")
                render(view: "edit", model: [environmentPropertyInstance: environmentPropertyInstance])
                return
            }
        }

        // All request parameters are bound onto the loaded instance, which happens only after the
        // lock check passes.
        environmentPropertyInstance.properties = params

        if (!environmentPropertyInstance.save(flush: true)) {
            render(view: "edit", model: [environmentPropertyInstance: environmentPropertyInstance])
            return
        }

        flash.message = message(code: 'default.updated.message', args: [message(code: 'environmentProperty.label', default: 'EnvironmentProperty'), environmentPropertyInstance.id])
        redirect(action: "list", id: environmentPropertyInstance.id)
    }

    def delete(Long id) {
        def environmentPropertyInstance = EnvironmentProperty.get(id)
        if (!environmentPropertyInstance) {
            flash.message = message(code: 'default.not.found.message', args: [message(code: 'environmentProperty.label', default: 'EnvironmentProperty'), id])
            redirect(action: "list")
            return
        }

        // delete with flush raises DataIntegrityViolationException at once when the database
        // refuses it. The exception is caught so the user sees a not-deleted message rather than
        // an error.
        try {
            environmentPropertyInstance.delete(flush: true)
            flash.message = message(code: 'default.deleted.message', args: [message(code: 'environmentProperty.label', default: 'EnvironmentProperty'), id])
            redirect(action: "list")
        }
        catch (DataIntegrityViolationException e) {
            flash.message = message(code: 'default.not.deleted.message', args: [message(code: 'environmentProperty.label', default: 'EnvironmentProperty'), id])
            redirect(action: "list", id: id)
        }
    }
}
