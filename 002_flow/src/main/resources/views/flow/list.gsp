<html>
<head><title>Flows</title></head>
<body>
<h1>Flows</h1>
<table>
<tr><th>Flow</th><th>Version</th><th>Status</th></tr>
<% flows.each { flow -> %>
<tr><td><a href="${link(action: 'show', params: [version: flow.version, resourcePath: flow.resourcePath])}">${flow.resourceName}</a></td><td>${flow.version}</td><td>${flow.status}</td></tr>
<% } %>
</table>
<p>Open user tasks: ${currentTaskInstances?.size() ?: 0}</p>
</body>
</html>
