<html>
<head><title>${flow.name}</title></head>
<body>
<p><a href="${link(action: 'list')}">Flows</a></p>
<h1>${flow.name}</h1>
<p>Version ${flow.version} &middot; ${flow.resourceName} &middot; ${flow.status ?: ''}</p>
<form method="post" action="${link(action: 'startFromFlowDetail')}">
<input type="hidden" name="version" value="${flow.version}"/><input type="hidden" name="resourcePath" value="${flow.resourcePath}"/>
<input type="submit" value="Start"/>
</form>
<p><img alt="flow" src="${link(action: 'flowImage', params: [deploymentId: flow.deploymentId, diagramResourceName: flow.diagramResourceName])}"/></p>
<div id="instances">${render(template: 'flowDetailsTableFilter', model: [flow: flow, flowInstance: flowInstance, flowPage: flowPage, currentTaskInstances: currentTaskInstances])}</div>
<% if (flowInstance) { %>
<div id="instance">${render(template: 'flowInstanceImage', model: [flow: flow, flowInstance: flowInstance, currentTaskInstances: currentTaskInstances])}</div>
<% } %>
</body>
</html>
