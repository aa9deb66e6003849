/*
 * Posts JSON with HTTP Basic authentication and returns the response body as text.
 * invokePostMethod creates a new Jersey client on every call, sends the Base64 of user:password in
 * the Authorization header, and reads the body only after checking the status.
 */
package au.com.cylalio.flow.integrations

import com.sun.jersey.api.client.Client
import com.sun.jersey.api.client.ClientResponse
import com.sun.jersey.api.client.WebResource
import com.sun.jersey.core.util.Base64

import org.apache.http.auth.AuthenticationException

/**
 * Provides utility methods to make REST API calls using the Jersey API, HTTP POST calls are used
 */
class IntegrationUtils {

    /** The method that makes the POST call with the specified Username and Password in the argument */
    static invokePostMethod = { String user, String password, String url, String data ->

        Client client = Client.create()

        WebResource webResource = client.resource(url)

        String auth = new String(Base64.encode("${user}:${password}"))

        ClientResponse response = webResource.header("Authorization", "Basic " + auth).type("application/json")
                .accept("application/json").post(ClientResponse.class, data)


        int statusCode = response.getStatus()

        if (statusCode == 401) {
            // Only a 401 raises; any other status, such as 403 or 500, falls through and its body
            // is returned as a normal result.
            throw new AuthenticationException("Invalid Username or Password")
        }

        response.getEntity(String.class)
    }
}
