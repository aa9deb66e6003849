import jenkins.model.Jenkins
def job = Jenkins.instance.getItem('PARAM_JOB_NAME')
def build = job?.builds?.find { it.buildVariables.FLOW_PROCESS_ID == 'PARAM_FLOW_PROCESS_ID' }
println '<result><jobFound>' + (job != null) + '</jobFound><buildFound>' + (build != null) + '</buildFound><isBuilding>' + (build?.building ?: false) + '</isBuilding><isQueued>false</isQueued><buildStatus>' + (build?.result ?: '') + '</buildStatus><buildNumber>' + (build?.number ?: -1) + '</buildNumber></result>'
