import jenkins.model.Jenkins
new File('PARAM_XML_PATH').withInputStream { Jenkins.instance.createProjectFromXML('PARAM_JOB_NAME', it) }
