<html>
<head><title>Reports</title></head>
<body>
<p><a href="${link(controller: 'flow', action: 'list')}">Flows</a></p>
<h1>Reports</h1>
<ul><% flows.each { flow -> %><li><a href="${link(action: 'renderChart', params: [flowId: flow.id])}">${flow.resourceName}</a>
<% if (flow.id != 'All') { %>(<a href="${link(action: 'renderChartForFailTasks', params: [flowId: flow.id])}">failed steps</a>)<% } %></li><% } %></ul>
</body>
</html>
