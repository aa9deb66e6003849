/*
 * Holds an Activiti repository service and an untyped Jenkins CLI service, with no methods.
 */
package au.com.cylalio.flow.activiti.validation

import org.activiti.engine.RepositoryService

class BpmnValidationService {

    RepositoryService repositoryService
    def jenkinsCliService
}
