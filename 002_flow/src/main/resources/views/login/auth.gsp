<html>
<head><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<p class="errors">${error}</p>
<form method="post" action="${action}">
<label>User name <input name="j_username"/></label><br/>
<label>Password <input type="password" name="j_password"/></label><br/>
<input type="submit" value="Sign in"/>
</form>
</body>
</html>
