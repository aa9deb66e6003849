<ul class="hoverMenu">
<li><a href="${link(controller: 'menu', action: 'show', params: [taskId: taskId])}">Open task</a></li>
<li><a href="${link(action: 'show', params: [version: version, resourcePath: resourcePath])}">Flow ${processDefId}</a></li>
</ul>
