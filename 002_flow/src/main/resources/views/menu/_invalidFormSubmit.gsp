<div class="errors">
<p>${serverError ? message(code: serverError) : ''}</p>
<% if (binding.variables.moreInfo) { %><p>${moreInfo}</p><% } %>
<% if (flash.message) { %><p>${flash.message}</p><% } %>
</div>
