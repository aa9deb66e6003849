<html>
<head><title>${taskInstanceName}</title></head>
<body>
<h1>${taskInstanceName}</h1>
<p>Completed ${taskInstance?.endTime ?: ''} by ${taskInstance?.assignee ?: ''}</p>
<table><% submittedDetails.each { detail -> %><tr><td>${detail.name}</td><td>${detail.type}</td><td>${detail.value}</td></tr><% } %></table>
</body>
</html>
