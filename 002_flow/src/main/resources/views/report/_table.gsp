<table class="chart">
<tr><% columns.each { column -> %><th>${column[1]}</th><% } %></tr>
<% data.each { row -> %><tr><% row.each { cell -> %><td>${cell instanceof Number && formatter ? formatter.format(cell) : cell?.hasProperty("label") ? cell.label : cell}</td><% } %></tr><% } %>
</table>
