import jenkins.model.Jenkins
Jenkins.instance.createProjectFromXML('PARAM_JOB_NAME', new ByteArrayInputStream('<project/>'.getBytes('UTF-8')))
