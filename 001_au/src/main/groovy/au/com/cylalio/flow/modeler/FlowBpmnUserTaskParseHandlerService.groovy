/*
 * Hooks FLOW-specific listeners into every BPMN user task as the process definition is parsed: a
 * create listener that emails people about the new task, and a completion listener taken from
 * UserTaskCompletedListenerService. When a task is created, the create listener first refreshes
 * process variables through EnvironmentPropertiesService. It then builds one HTML message linking
 * to the task's flow page. That message is mailed to the assignee, each candidate user and every
 * member of each candidate group. Recipient addresses come from user ids, and mail server settings
 * are read from the running Activiti engine at send time.
 */
package au.com.cylalio.flow.modeler

import au.com.cylalio.flow.activiti.EnvironmentPropertiesService
import au.com.cylalio.flow.activiti.UserTaskCompletedListenerService

import java.net.URLEncoder
import java.util.List

import org.activiti.bpmn.model.BaseElement
import org.activiti.bpmn.model.UserTask
import org.activiti.engine.ActivitiException
import org.activiti.engine.delegate.DelegateTask
import org.activiti.engine.delegate.TaskListener
import org.activiti.engine.identity.User
import org.activiti.engine.impl.bpmn.behavior.UserTaskActivityBehavior
import org.activiti.engine.impl.bpmn.parser.BpmnParse
import org.activiti.engine.impl.bpmn.parser.handler.AbstractBpmnParseHandler
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl
import org.activiti.engine.impl.context.Context
import org.activiti.engine.impl.persistence.entity.IdentityLinkEntity
import org.activiti.engine.impl.persistence.entity.TaskEntity
import org.activiti.engine.impl.pvm.process.ActivityImpl
import org.activiti.engine.task.IdentityLinkType
import org.apache.commons.mail.Email
import org.apache.commons.mail.EmailException
import org.apache.commons.mail.HtmlEmail
import org.codehaus.groovy.grails.commons.DefaultGrailsApplication

/**
 * Configure Custom BPMN Element Event Listeners on parsing.
 *
 */
class FlowBpmnUserTaskParseHandlerService extends AbstractBpmnParseHandler<UserTask> {
	
	/**
	 * The parse framework uses this type to route only UserTask elements to executeParse.
	 */
	@Override
	protected Class<? extends BaseElement> getHandledType() {
		return UserTask.class
	}

	/**
	 * Adds specific userTask listeners for FLOW
	 */
	@Override
	protected void executeParse(BpmnParse bpmnParse, UserTask userTask) {
		// The activity must already exist in bpmnParse under the element's id. Its behavior is
		// treated as a UserTaskActivityBehavior because only user tasks reach this method.
		ActivityImpl activity = findActivity(bpmnParse, userTask.getId())
		UserTaskActivityBehavior userTaskActivity = activity.getActivityBehavior()
		//Adds a custom TaskListener to send email to assignee and candidates when the workstep is created
		userTaskActivity.getTaskDefinition().addTaskListener(TaskListener.EVENTNAME_CREATE,  new UserTaskCreatedTaskListener())
		// Fresh listener instances are attached for each parsed user task, so every task
		// definition gets its own create and completion listeners.
		userTaskActivity.getTaskDefinition().addTaskListener(TaskListener.EVENTNAME_COMPLETE,  new UserTaskCompletedListenerService())
	}
	
	
	final class UserTaskCreatedTaskListener implements TaskListener {
 
		
		/**
		 * The flow.serverUrl and flow.mailServerEmailSuffix settings used below are read from this
		 * object's config.
		 */
		def grailsApplication = new DefaultGrailsApplication()
		def environmentPropertiesService = new EnvironmentPropertiesService()
 
		/** Send an email to workstep assignee and candidateUsers and to candidates of a candidate groups associated
		 * with the user task 
		 */
		@Override
		void notify(DelegateTask delegateTask) {
			// This runs before the link or recipient list is built.
			environmentPropertiesService.updateParameters(delegateTask)
			log.info("Variables refreshed")
			
			// The cast assumes the engine hands over its TaskEntity; identity links are read from
			// that entity.
			TaskEntity task=(TaskEntity)delegateTask
			String assignee = task.getAssignee()
			List<IdentityLinkEntity> identityLinks = task.getIdentityLinks()
			
			// Only the resource name is URL-encoded. For example, resource "a/b.bpmn", instance 7
			// and version 3 give
			// <serverUrl>/flow/show/<definitionId>?resourcePath=a%2Fb.bpmn&flowInstanceId=7&version=3.
			StringBuffer taskUrl = new StringBuffer("${grailsApplication.config.flow.serverUrl}" +
				  "/flow/show/${delegateTask.getProcessDefinitionId()}?resourcePath="+
				  "${URLEncoder.encode(delegateTask.getExecution().getProcessDefinition().resourceName)}")
			taskUrl.append("&flowInstanceId=${delegateTask.getExecution().getProcessInstanceId()}&version=${delegateTask.getExecution().getProcessDefinition().getVersion()}")
			// The same message text goes to every recipient.
			StringBuffer message = new StringBuffer("")
			message.append("<b>A new Task has been created. <br/><br/>")
			message.append("<a href=")
			message.append(taskUrl)
			message.append(">View Task</a>")
	
			// A null or empty assignee is skipped, so unassigned tasks notify candidates only.
			if (assignee!=null && assignee.length() > 0) {
				def org.activiti.engine.identity.User user = Context.getProcessEngineConfiguration()
										.getIdentityService().createUserQuery().userId(assignee).singleResult()
				sendNotification(user, message.toString())
			} 
				
			// Only CANDIDATE links are handled and other link types are ignored. A person matched
			// several times, for example as assignee and as a group member, is sent one email per
			// match.
			for (IdentityLinkEntity link  : identityLinks) { 
				 if (link.getType().equals(IdentityLinkType.CANDIDATE)) {
					if (link.isUser()) {
						def org.activiti.engine.identity.User user = Context.getProcessEngineConfiguration()
																	.getIdentityService().createUserQuery().userId(link.getUserId()).singleResult()
						sendNotification(user, message.toString())
					}
					// A candidate group is expanded into its current members via the identity
					// service.
					if (link.isGroup()) { 
						def List<org.activiti.engine.identity.User>  users = Context.getProcessEngineConfiguration()
																	.getIdentityService().createUserQuery().memberOfGroup(link.getGroupId()).list()
						for (org.activiti.engine.identity.User user : users) {
							sendNotification(user, message.toString())
						}
					}
				 }
			}
			log.info("Task has been triggered")
		} 
		 
		 /**
		  * Creates and send the email notification
		  * @param user
		  * @param message
		  */
		 void sendNotification(User user, String message) {
				 HtmlEmail email = new HtmlEmail()  
				  
				 try {
					 email.setHtmlMsg(message)  
					 def String emailToAddress = null
					 // Ids containing '@' are used as the address as they are. Any other id has
					 // the configured suffix appended exactly as stored, so "jsmith" plus suffix S
					 // becomes "jsmith" followed by S.
					 if (user.getId().contains("@")) { 
						 emailToAddress = user.getId()
					 }
					 else {
						 emailToAddress = user.getId()+grailsApplication.config.flow.mailServerEmailSuffix
					 } 
					 
					 email.addTo (emailToAddress)
					 
					 email.setSubject("FLOW Action Required Notification")
					 setMailServerProperties(email)
					 email.send ()
					 log.info("Email notification sent to : "+email.getToAddresses())
				} catch (EmailException e) {
					 log.error("Could not send e-mail: "+e.getMessage())
				}
				 
		  }
		  
		/**
		* Applies the Activiti engine's mail server settings to the email
		*/
		void setMailServerProperties(Email email) {
		  // Settings come from the engine configuration bound to the current context, so this only
		  // works while the engine is executing.
		  ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration()
		  String host = processEngineConfiguration.getMailServerHost()
		  // Without a host the send is aborted before any address or port is applied.
		  if (host == null) {
			throw new ActivitiException("Could not send email: no SMTP host is configured")
		  }
		  
		  email.setHostName(host)

		  int port = processEngineConfiguration.getMailServerPort()
		  
		  email.setFrom(processEngineConfiguration.getMailServerDefaultFrom())
		  
		  email.setSmtpPort(port)
		  email.setSSL(processEngineConfiguration.useSSL)
		
		  String user = processEngineConfiguration.getMailServerUsername()
		  String password = processEngineConfiguration.getMailServerPassword()
		  // SMTP authentication is set only when both username and password are configured.
		  // Otherwise the mail is sent without credentials.
		  if ((user != null) && (password != null))
			email.setAuthentication(user, password)
		  }
		}

	 

}
