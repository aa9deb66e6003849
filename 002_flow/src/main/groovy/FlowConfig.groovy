import grails.plugins.springsecurity.SecurityConfigType

// Maximum number of records to return from the remote pagination call
grails.plugins.remotepagination.max=20

flow {
    //user interface
    build.history.pageSize=20

    //engine
    serverUrl = "http://localhost:8080/flowui"
    
    //connector
    mailServerHost = "smtp.gmail.com"
    mailServerPort = "25"
    mailServerDefaultFrom = "noreply@mail.example"
    mailServerUsername = "info@mail.example"
    mailServerPassword = "CHANGE_ME"
    mailServerUseSSL = true
    mailServerEmailSuffix = "@company.example"
    
    //engine configuration
    historyLevel="audit"
    
    //database - "create-drop" creates all the tables
    schemaStrategy="create-drop"
    
    //engine
    verifyInstall=false
    verifyWorkflow="bpmn/production/DeployVerification.bpmn20.xml"
	// Jenkins admin credentials
	jenkinsFlowAdminPassword = ""
	jenkinsFlowAdminUser = "flowadmin"
    
    //install plugins 
		
    
      jenkinsPlugin {
        List relevantList = [
              [
                  name: 'TEMPLATE',
                  stencilDescription : 'Jenkins Job',
                ],
              ]
        stencils = relevantList
      }
      
      bambooPlugin {
          baseUrl = "https://tracker.example"
          username = "flowadmin"
          password = "CHANGE_ME"
          List relevantList = [
              [
                  planKey: 'DEMO-DEMO',
                  stencilDescription : 'Triger DEMO Plan',
                  triggerUrl : "${baseUrl}/rest/api/latest/queue/DEMO-DEMO?executeAllStages=true",
                ],
              ]
          
          stencils = relevantList
      }
      
      jiraPlugin {
          baseUrl = "https://tracker.example"
          issueCreateUrl="${baseUrl}/rest/api/2/issue"
          issueDetailUrl="${baseUrl}/rest/api/2/issue"
          issueKeyName="key"
          flowVariableIssueKey="PROJECT_KEY"
          flowVariableIssueStatus="ISSUE_STATUS"
          username = "flowadmin"
          password = "CHANGE_ME"
          List relevantList = [
                [
                    stencilDescription : 'New Bug for DEMO',
                    projectKey: 'DEMO',
                    issueSummary: 'Issue summary 1',
                    issueType: 'Bug',
                    issueDescription: 'Default description',
                  ],
                [
                    stencilDescription : 'New Task for PROJ2',
                    projectKey: 'DEMO2',
                    issueSummary: 'Issue summary 2',
                    issueType: 'Task',
                    issueDescription: 'Default description',
                  ],
              ]
          stencils = relevantList
      }

    upload {
        baseUrl="http://localhost:8080/flowui"
        loginUrl=baseUrl + "/login"
        authUrl=baseUrl + "/j_spring_security_check"
        usageUrl=baseUrl + "/upload/usage"
        userNameField="j_username"
        passwordField="j_password"
        userName="flowupload"
        password="CHANGE_ME"
    }

}

grails.plugins.springsecurity.securityConfigType = SecurityConfigType.InterceptUrlMap

// Further configuration required for InterceptUrlMap security
grails.plugins.springsecurity.interceptUrlMap = [
    '/api/**/*':          ['permitAll'],
    '/modeler/**/*':      ['permitAll'],
    '/remoteTrigger/**/*':  ['permitAll'],
    '/login/*':           ['permitAll'],
    '/logout/*':          ['permitAll'],
    '/upload/usage':      ["hasRole('FLOW_USAGE_UPLOAD_ROLE') and isFullyAuthenticated()"],
    '/upload/bpmnModel':  ["hasRole('FLOW_BPMN_UPLOAD_ROLE') and isFullyAuthenticated()"],
    '/user/*':            ["hasRole('FLOW_ADMIN_ROLE') and isFullyAuthenticated()"],
    '/**':                ["hasAnyRole('FLOW_USER_ROLE','FLOW_ADMIN_ROLE','FLOW_MANAGER_ROLE') and isFullyAuthenticated()"]
]

grails.plugins.springsecurity.userLookup.userDomainClassName = 'au.com.cylalio.security.UserPrincipal'
grails.plugins.springsecurity.userLookup.authorityJoinClassName = 'au.com.cylalio.security.UserPrincipalUserRole'
grails.plugins.springsecurity.authority.className = 'au.com.cylalio.security.UserRole'

environments {
    development {
    	flow {
    		//connector
            jenkinsCliUrl =  "http://localhost:8082/jenkins"
            jiraUrl = "http://jira.company.example/"
            jenkinsUrl = "/jenkins"

    	}
    }
    test {
        flow{
        	modelerUrl = "/modeler"
			upload{
			  	baseUrl = "http://localhost:8082/flowui"
			}
			//connector
	        jenkinsCliUrl =  "http://localhost:8082/jenkins"
            jiraUrl = "http://jira.company.example/"
            jenkinsUrl = "/jenkins"
      	}

    }
    production {
    	flow {
    		//connector
            jenkinsCliUrl =  "http://localhost:8082/jenkins"
            jenkinsUrl = "/jenkins"

		    modelerUrl = "/modeler"

		    upload{
		      	baseUrl = "/flowui"
		    }

    	}
    }
}
