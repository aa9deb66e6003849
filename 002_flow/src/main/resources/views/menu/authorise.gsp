<html>
<head><title>${taskInstanceName}</title></head>
<body>
<h1>${taskInstanceName}</h1>
<form method="post" action="${link(action: 'authoriseTask')}">
<input type="hidden" name="id" value="${taskId}"/>
<label>Comment <input name="comment" type="text"/></label><br/>
<input type="submit" value="Authorise"/> <input type="submit" value="Reject" formaction="${link(action: 'rejectTask')}"/>
</form>
</body>
</html>
