/*
 * Uploads a usage archive file to a remote server over HTTP after logging in, with every URL, form
 * field name and credential read from grailsApplication.config.flow.upload. The public method runs
 * login and then the upload on one HttpClient, so cookies the login steps receive can go with the
 * upload request. Each response body is consumed, and the client is shut down at the end.
 */
package au.com.cylalio.flow.usage

import org.apache.http.Consts
import org.apache.http.HttpEntity
import org.apache.http.HttpResponse
import org.apache.http.client.HttpClient
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.mime.MultipartEntity
import org.apache.http.entity.mime.content.FileBody
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils

class UploadService {

    def grailsApplication
    
    /**
     * A client passed in by the caller is also shut down here, so it cannot be reused afterwards.
     */
    def uploadUsageArchive(UsageArchive archive, HttpClient client = new DefaultHttpClient()) {
        try {
            login(client)
            uploadFile(archive, client)
        }
        finally {
            // Runs in finally so connections are released even when login or upload throws.
            client.getConnectionManager().shutdown()
        }
    }
    
    private uploadFile(UsageArchive archive, HttpClient client) {
        
        HttpPost post = new HttpPost(grailsApplication.config.flow.upload.usageUrl)
        
        FileBody fileBody = new FileBody(archive.file)
        
        MultipartEntity uploadEntity = new MultipartEntity()
        // The file is sent as the multipart part named archiveUpload.
        uploadEntity.addPart("archiveUpload", fileBody)
        
        post.setEntity(uploadEntity)
        
        HttpResponse response = client.execute(post)
        HttpEntity respEntity = response.getEntity()
        
        EntityUtils.consume(respEntity)
    }
    
    // Opens a session on the login page, then posts the credentials
    private login(HttpClient client) {
        
        initiateSession(client)
        authenticate(client)
    }
    
    private initiateSession(HttpClient client) {
        
        HttpGet httpGet = new HttpGet(grailsApplication.config.flow.upload.loginUrl)
        HttpResponse response = client.execute(httpGet)
        HttpEntity entity = response.getEntity()
        // Consuming the body releases the connection before the credentials POST reuses the same
        // client.
        EntityUtils.consume(entity)    
    }
    
    private authenticate(HttpClient client) {
        
        HttpPost httpPost = new HttpPost(grailsApplication.config.flow.upload.authUrl)
        
        List valuePairs = new ArrayList()
        valuePairs.add(new BasicNameValuePair(grailsApplication.config.flow.upload.userNameField, grailsApplication.config.flow.upload.userName))
        valuePairs.add(new BasicNameValuePair(grailsApplication.config.flow.upload.passwordField, grailsApplication.config.flow.upload.password))

        // Credentials go as a UTF-8 URL-encoded form.
        httpPost.setEntity(new UrlEncodedFormEntity(valuePairs, Consts.UTF_8))
        
        HttpResponse response = client.execute(httpPost)
        
        HttpEntity entity = response.getEntity()
        EntityUtils.consume(entity)
    }
}
