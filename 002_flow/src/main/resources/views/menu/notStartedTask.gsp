<html>
<head><title>Task not started</title></head>
<body><p>This step has not started yet.</p></body>
</html>
