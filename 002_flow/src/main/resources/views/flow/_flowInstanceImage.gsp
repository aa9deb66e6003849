<div class="flowInstance">
<p>Instance ${flowInstance?.id}: ${flowInstance?.status}</p>
<img alt="instance" src="${link(action: 'flowInstanceImage', id: flowInstance?.id)}"/>
<ul><% currentTaskInstances[flowInstance?.id]?.each { task -> %><li><a href="${link(controller: 'menu', action: 'show', params: [taskId: task.id, taskInstanceName: task.flowTask?.name])}">${task.flowTask?.name}</a></li><% } %></ul>
</div>
