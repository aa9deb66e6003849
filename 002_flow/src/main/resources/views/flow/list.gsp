<html>
<head><title>Flows</title></head>
<body>
<p><a href="${link(controller: 'task', action: 'list')}">Tasks</a> | <a href="${link(controller: 'environmentProperty', action: 'list')}">Environment properties</a> | <a href="${link(controller: 'usage', action: 'show')}">Usage</a> | <a href="${link(controller: 'report', action: 'show')}">Reports</a> | <a href="${request.contextPath}/logout">Sign out</a></p>
<h1>Flows</h1>
<% if (flash.message) { %><p class="message">${flash.message}</p><% } %>
<table>
<tr><th>Flow</th><th>Version</th><th>Status</th><th></th></tr>
<% flows.each { flow -> def keys = [version: flow.version, resourcePath: flow.resourcePath] %>
<tr><td><a href="${link(action: 'show', params: keys)}">${flow.resourceName}</a></td><td>${flow.version}</td><td>${flow.status ?: ''}</td>
<td><a href="${link(action: 'start', params: keys)}">start</a> <a href="${link(action: 'edit', id: flow.name)}">edit</a> <a href="${link(controller: 'validation', action: 'index', id: flow.id)}">validate</a>
<a href="${link(action: 'delete', id: flow.name, params: [resourcePath: flow.resourcePath])}">delete</a></td></tr>
<% } %>
</table>
<p>Open user tasks: ${currentTaskInstances.values().flatten().size()}</p>
<form method="post" action="${link(action: 'create')}"><input name="flowNameName"/> <input type="submit" value="New flow"/></form>
<form method="post" action="${link(action: 'upload')}"><input name="flowUploadPath"/> <input type="submit" value="Upload BPMN file"/></form>
<form method="post" enctype="multipart/form-data" action="${link(action: 'uploadZipFile')}"><input type="file" name="importFile"/> <input type="submit" value="Import package"/></form>
</body>
</html>
