<html>
<head><title>New environment property</title></head>
<body>
<p><a href="${link(action: 'list')}">Environment properties</a></p>
<h1>New environment property</h1>
<form method="post" action="${link(action: 'save')}">
${render(template: 'form', model: [environmentPropertyInstance: environmentPropertyInstance])}
<input type="submit" value="Create"/>
</form>
</body>
</html>
