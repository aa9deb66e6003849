<html>
<head><title>Edit environment property</title></head>
<body>
<p><a href="${link(action: 'list')}">Environment properties</a></p>
<h1>Edit environment property</h1>
<% if (flash.message) { %><p class="message">${flash.message}</p><% } %>
<form method="post" action="${link(action: 'update', id: environmentPropertyInstance.id)}">
<input type="hidden" name="version" value="${environmentPropertyInstance.version}"/>
${render(template: 'form', model: [environmentPropertyInstance: environmentPropertyInstance])}
<input type="submit" value="Update"/>
</form>
<form method="post" action="${link(action: 'delete', id: environmentPropertyInstance.id)}"><input type="submit" value="Delete"/></form>
</body>
</html>
