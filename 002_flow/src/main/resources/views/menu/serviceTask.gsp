<html>
<head><title>${taskInstanceName ?: 'Task'}</title></head>
<body>
<h1>${taskInstanceName ?: ''}</h1>
<p>Status: ${status}<% if (taskInstanceBuildNumber) { %>, build ${taskInstanceBuildNumber}<% } %><% if (assignee) { %>, ${assignee}<% } %></p>
<% if (flowPlugin) { %><p>${flowPlugin.displayName}</p><% } %>
</body>
</html>
