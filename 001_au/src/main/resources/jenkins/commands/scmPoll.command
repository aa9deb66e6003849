import jenkins.model.Jenkins
def job = Jenkins.instance.getItem('PARAM_JOB_NAME')
println '<result><jobFound>' + (job != null) + '</jobFound><scmSupported>' + (job != null) + '</scmSupported><scmChange>' + (job?.poll() ?: false) + '</scmChange></result>'
