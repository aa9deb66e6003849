/*
 * Serves a stencil image from a plugin's folder under plugins/resources, picked by the request's
 * plugin and name attributes. A png file is returned Base64-encoded, any other file as raw bytes
 * typed SVG, and a missing or out-of-folder file gives null.
 */
package au.com.cylalio.flow.modeler

import org.restlet.data.MediaType
import org.restlet.representation.ObjectRepresentation
import org.restlet.representation.Representation
import org.restlet.resource.Get
import org.restlet.resource.ServerResource

class ImageStencilsRestResource extends ServerResource {

	@Get
	Representation getImage() {
		String plugin = getRequest().getAttributes().get('plugin')
		String imageName = getRequest().getAttributes().get('name')
		File baseDir = new File("plugins/resources").getCanonicalFile()
		File file = new File("plugins/resources/" + plugin + "/" + imageName).getCanonicalFile()
		// Canonical paths resolve "..", so a name escaping plugins/resources fails the prefix
		// test; the trailing separator stops a sibling such as resources2 matching.
		if (file.getPath().startsWith(baseDir.getPath() + File.separator) && file.exists()) {
			// With no dot, lastIndexOf gives -1, so the whole name is compared with png.
			if (imageName.substring(imageName.lastIndexOf('.')+1)=='png') {
				// PNG images are sent as Base64-encoded text
				byte[] data = file.getBytes().encodeBase64().toString().bytes
				return new ObjectRepresentation<byte[]>(data, MediaType.IMAGE_PNG) {
					@Override
					void write(OutputStream os) throws IOException {
						super.write(os)
						os.write(getObject())
					}
				}
			} else {
				byte[] data = file.getBytes()
				return new ObjectRepresentation<byte[]>(data, MediaType.IMAGE_SVG) {
					@Override
					void write(OutputStream os) throws IOException {
						super.write(os)
						os.write(getObject())
					}
				}
			}
		} else {
			// Groovy returns this last expression, so the method yields null.
			null
		}
	}
}
