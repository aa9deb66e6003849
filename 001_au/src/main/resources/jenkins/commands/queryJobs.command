import jenkins.model.Jenkins
println '<result>' + Jenkins.instance.items.collect { '<job>' + it.name + '</job>' }.join('') + '</result>'
