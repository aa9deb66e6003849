<html>
<head><title>Tasks</title></head>
<body>
<p><a href="${link(controller: 'flow', action: 'list')}">Flows</a></p>
<h1>Tasks</h1>
<table>
<tr><th>Task</th><th>Flow</th><th>Instance</th><th>Assignee</th></tr>
<% inboxTasks.each { task -> %>
<tr><td><% if (task.currentUserIsAuthorised) { %><a href="${link(controller: 'menu', action: 'show', params: [taskId: task.id, taskInstanceName: task.name])}">${task.name}</a><% } else { %>${task.name}<% } %></td>
<td>${task.resourceName}</td><td>${task.flowInstanceId}</td><td>${task.assignee ?: ''}</td></tr>
<% } %>
</table>
</body>
</html>
