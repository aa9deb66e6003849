<html>
<head><title>Tasks</title></head>
<body><p><a href="${link(action: 'list')}">Tasks</a></p></body>
</html>
