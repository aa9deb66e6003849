<html>
<head><title>Usage</title></head>
<body>
<p><a href="${link(controller: 'flow', action: 'list')}">Flows</a> | <a href="${link(action: 'downloadReport')}">Download report</a></p>
<h1>Usage</h1>
<% if (flash.message) { %><p class="message">${flash.message}</p><% } %>
<p>${report?.totalDefinitions ?: 0} flows deployed; usage from ${report?.from ?: ''} to ${report?.to ?: ''}. Reports are kept in ${reportsDirectory}.</p>
<table>
<tr><th>Flow</th><th>Executed</th><th>Average</th><th>Shortest</th><th>Longest</th></tr>
<% report?.usedInPeriod?.flowUsage?.each { usage -> %>
<tr><td>${usage.name}</td><td>${usage.executed}</td><td>${usage.averageDuration}</td><td>${usage.minDuration}</td><td>${usage.maxDuration}</td></tr>
<% } %>
</table>
</body>
</html>
