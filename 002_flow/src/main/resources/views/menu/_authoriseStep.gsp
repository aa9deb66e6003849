<div class="message"><p>${message(code: 'UserForm.authoriseStep', args: [assignee])}</p></div>
