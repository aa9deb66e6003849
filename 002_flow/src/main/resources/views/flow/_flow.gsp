<div class="flow">
<h2><a href="${link(action: 'show', params: [version: flow.version, resourcePath: flow.resourcePath])}">${flow.name}</a></h2>
<p>Started instance ${flow.lastFlowInstance()?.id ?: ''}: ${flow.status ?: ''}</p>
<ul><% currentTaskInstances[flow.id]?.each { task -> %><li><a href="${link(controller: 'menu', action: 'show', params: [taskId: task.id, taskInstanceName: task.flowTask?.name])}">${task.flowTask?.name}</a></li><% } %></ul>
</div>
