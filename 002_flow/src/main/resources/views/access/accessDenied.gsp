<html>
<head><title>Access denied</title></head>
<body><h1>Access denied</h1><p>${message(code: 'springSecurity.denied.message')}</p></body>
</html>
