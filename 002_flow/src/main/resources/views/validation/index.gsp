<html>
<head><title>Validation</title></head>
<body>
<h1>${flow?.name}</h1>
<pre>${flow}</pre>
</body>
</html>
