<table class="auditHistory" id="${processInstanceId}">
<tr><th>Activity</th><th>Type</th><th>Started</th><th>Ended</th><th>Duration</th></tr>
<% auditHistory.each { record -> %>
<tr><td>${record.activityName ?: record.activityId}</td><td>${record.activityType}</td><td>${record.startTime ?: ''}</td><td>${record.inProgress ? 'in progress' : record.endTime}</td><td>${record.inProgress ? '' : record.duration}</td></tr>
<% } %>
</table>
