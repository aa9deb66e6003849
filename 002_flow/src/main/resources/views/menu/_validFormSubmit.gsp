<div class="message"><p>${message(code: 'UserForm.validFormSubmit')}</p></div>
