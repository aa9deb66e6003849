<html>
<head><title>${taskInstanceName}</title></head>
<body>
<h1>${taskInstanceName}</h1>
<form method="post" action="${link(action: 'submitUserForm')}">
<input type="hidden" name="taskId" value="${taskId}"/>
<% taskFormData?.formProperties?.each { property -> if (property.readable) { %>
<label>${property.name ?: property.id}${property.required ? ' *' : ''}
<% if (property.type?.name == 'enum') { %><select name="${property.id}"><% property.type.getInformation('values').each { key, label -> %><option value="${key}">${label}</option><% } %></select>
<% } else { %><input name="${property.id}" type="${property.type?.name == 'password' ? 'password' : 'text'}" value="${property.type?.name == 'password' ? '' : (property.value ?: '')}"${property.writable ? '' : ' readonly'}/><% } %>
</label><br/>
<% } } %>
<input type="submit" value="Submit"/>
</form>
</body>
</html>
