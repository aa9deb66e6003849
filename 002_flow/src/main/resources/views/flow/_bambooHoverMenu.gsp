<ul class="hoverMenu">
<li>${flowPlugin.displayName}: ${variables[flowPlugin.targetName] ?: ''}</li>
<% variables.each { name, value -> %><li>${name} = ${value}</li><% } %>
<li><a href="${link(action: 'showForPid', id: subProcessId)}">Open sub-flow ${resourcePath} v${version}</a></li>
</ul>
