<html>
<head><title>${taskInstanceName ?: 'Task'}</title></head>
<body><p class="errors">${taskInstanceName ?: ''}: ${error}</p></body>
</html>
