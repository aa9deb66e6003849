// Stand-in for the modeler web application's editor page (/service/editor?id={modelId}/{editorType});
// its drawing editor is not rebuilt. The page loads the model's JSON from /modeler/model/{id}/json
// into a text area, names the stencils of /modeler/editor/stencilset/{id}/{type}, and saves the
// edited JSON back with PUT /modeler/model/{id}/save/{type}.
package modeler

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class EditorServlet extends HttpServlet {

    static final String SVG = '<svg xmlns="http://www.w3.org/2000/svg" width="400" height="200"><rect width="400" height="200" fill="white"/></svg>'

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        List<String> parts = (req.getParameter('id') ?: '').tokenize('/')
        String modeler = req.contextPath + '/modeler'
        resp.contentType = 'text/html;charset=UTF-8'
        resp.writer << """<html><head><title>Modeler</title></head><body>
<p><a href="${req.contextPath}/flow/list">Flows</a></p>
<form id="model"><label>Name <input name="name"/></label> <label>Description <input name="description"/></label><br/>
<textarea name="json_xml" rows="30" cols="120"></textarea><br/><input type="submit" value="Save"/> <span id="result"></span></form>
<p id="stencils"></p>
<script>
var modelUrl = '${modeler}/model/${parts[0]}', type = '${parts[1] ?: 'normal'}', form = document.getElementById('model');
fetch(modelUrl + '/json').then(function (r) { return r.json(); }).then(function (m) {
  form.name.value = m.name; form.description.value = m.description || ''; form.json_xml.value = JSON.stringify(m.model, null, 1);
});
fetch('${modeler}/editor/stencilset/${parts[0]}/' + type).then(function (r) { return r.json(); }).then(function (s) {
  document.getElementById('stencils').textContent = s.stencils.map(function (t) { return t.title || t.id; }).join(', ');
});
form.onsubmit = function (e) {
  e.preventDefault();
  var body = new URLSearchParams(new FormData(form)); body.append('svg_xml', '${SVG}');
  fetch(modelUrl + '/save/' + type, {method: 'PUT', body: body}).then(function (r) { document.getElementById('result').textContent = r.ok ? 'Saved' : 'Not saved'; });
};
</script></body></html>"""
    }
}
