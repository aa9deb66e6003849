import jenkins.model.Jenkins
def job = Jenkins.instance.getItem('PARAM_JOB_NAME')
def build = job?.scheduleBuild2(0, null, PARAM_BUILD_PARAMETERS + [FLOW_PROCESS_ID: 'PARAM_FLOW_PROCESS_ID', PREVIOUS_JOBS: PARAM_PREVIOUS_JOBS.join(',')])
println '<result><jobFound>' + (job != null) + '</jobFound><buildScheduled>' + (build != null) + '</buildScheduled><buildNumber>' + (build?.number ?: 0) + '</buildNumber><estimatedBuildTime>' + (job?.estimatedDuration ?: 0) + '</estimatedBuildTime></result>'
