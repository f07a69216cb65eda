/*
 * Sends HTTP requests to web services and wraps each reply's status code and body text in a
 * CommandResponse. postData and postImageData turn a map into JSON with Util's Gson and POST it.
 * getData and getDataWithEntity issue GETs, the latter carrying a JSON body through
 * HttpGetWithEntity, and postDataUploadImageOnly posts a local file as a multipart form. Every
 * call builds its own DefaultHttpClient, so calls share no connection or cookie state. The GET
 * methods throw IllegalArgumentException on any status other than 200, while the POST methods
 * return the failure with success false.
 */
package com.zennefen.apps.dev.blynk.cbb.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebserviceAssessor {
	public static final String TAG		 = Util.class.getCanonicalName();
	public static final boolean DEBUG   = false;
	/**
	 * Each method sets CommandResponse.success by comparing the status with this value. It is not
	 * final, so changing it changes what every method counts as success.
	 */
	public static int       RESPONSE_OK = HttpStatus.SC_OK;
	
    /**
     * Returns a new client on each call, so requests never share a connection pool or cookie
     * store.
     */
    private static HttpClient getHttpClient() {
    	return new DefaultHttpClient();
    }
    
    /**
     * Serialises input to JSON, POSTs it to link and returns the status plus the whole body as
     * message. A non-200 status does not throw; only transport failures surface as IOException.
     */
    public static CommandResponse postData(String link, Map<String, Object> input)
    throws IOException {
        final String reqJson = Util.getGson().toJson(input);

        HttpPost httpWs = new HttpPost(link);
		httpWs.setHeader("Accept", "application/json");
		httpWs.setHeader("Content-Type", "application/json");
		httpWs.setEntity(new StringEntity(reqJson, "UTF-8"));

		// execute blocks until the server replies, so on Android these methods must be called off
		// the main thread.
		HttpResponse response = getHttpClient().execute(httpWs);
        // The body is read before the status is looked at, so error pages also end up in message.
        String data = EntityUtils.toString(response.getEntity());
        Log.e("", "data="+data);
        StatusLine status     = response.getStatusLine();

        CommandResponse cResponse = new CommandResponse();
        cResponse.responseCode    = status.getStatusCode();
        cResponse.message         = data;
        
        // Only exactly 200 counts as success; for example, a 201 reply gives success false, with
        // responseCode 201 kept for the caller.
        if (status.getStatusCode()  == RESPONSE_OK) {
        	cResponse.success = true;
        } else {
        	cResponse.success = false;
        }
 
        return cResponse;
    }
    
    /**
     * Follows the same flow as postData and sends the same JSON string as its body. Only the
     * headers differ: it adds Keep-Alive and declares a multipart/form-data content type.
     */
    public static CommandResponse postImageData(String link, Map<String, Object> input)
    throws IOException {
        final String reqJson = Util.getGson().toJson(input);

        HttpPost httpWs = new HttpPost(link);
		httpWs.setHeader("Accept", "application/json");
		httpWs.setHeader("Connection", "Keep-Alive");
		httpWs.setHeader("Content-Type", "multipart/form-data");
		httpWs.setEntity(new StringEntity(reqJson, "UTF-8"));
		
		HttpResponse response = getHttpClient().execute(httpWs);
        String data = EntityUtils.toString(response.getEntity());
        Log.e("", "data="+data);
        StatusLine status     = response.getStatusLine();

        CommandResponse cResponse = new CommandResponse();
        cResponse.responseCode    = status.getStatusCode();
        cResponse.message         = data;
        
        if (status.getStatusCode()  == RESPONSE_OK) {
        	cResponse.success = true;
        } else {
        	cResponse.success = false;
        }
 
        return cResponse;
    }
    
    /**
     * Uploads the file at filelink as a multipart form to a fixed upload endpoint, with the user
     * id, a fixed file name and the type "photo" as text parts. Returns null when the path lacks
     * "MI_" or when the request fails, because those exceptions are caught and only logged, so
     * callers must check for null.
     */
    public static CommandResponse postDataUploadImageOnly(String filelink, String userid)
            throws IOException {
    	Log.e("WebService", "postData:");
    	// The server is always told the file is named user_photo.png, whatever the local file is
    	// called.
    	final String filename = "user_photo.png";
    	CommandResponse cResponse = null;
    	
		Log.e("Web service", "filelink="+filelink);
    	// For example, "/sdcard/MI_1.png" goes ahead, while "/sdcard/photo.png" returns null
    	// without any network call.
    	if (!filelink.contains("MI_")) {
    		Log.e("WebService", "Error!!! image doesn't seem to have been processed! EXIT");
    		
    	} else {
    		Log.e("Running new", "Running new");
    		
    		HttpClient httpclient = new DefaultHttpClient();
    		HttpPost httppost = new HttpPost("https://www.cardservice.example/services/api/LoyaltyCard/uploadcustomerphoto");
    		
    		try {
    			MultipartEntity entity 	= new MultipartEntity();
    			File sourceFile 		= new File(filelink);
    			
    			FileBody 	bin 		= null;
    			
    			entity.addPart("CustomerId", 		new StringBody(userid));
    			entity.addPart("ResourceFileName", 	new StringBody(filename));
    			entity.addPart("type", 				new StringBody("photo"));
    			// The file is read only when the entity is written during execute, so a missing
    			// file shows up as the caught IOException and a null return.
    			bin = new FileBody(sourceFile);
    			
    			entity.addPart("FileContent", bin);
    			
    			httppost.setEntity(entity);
    			
    			HttpResponse response = httpclient.execute(httppost);
    			
    			String data = EntityUtils.toString(response.getEntity());
    			StatusLine status     = response.getStatusLine();
    			
    			// cResponse is assigned only after a reply arrives, which is why every failure
    			// path leaves it null.
    			cResponse = new CommandResponse();
    			cResponse.responseCode    = status.getStatusCode();
    			cResponse.message         = data;
    			
    			if (status.getStatusCode()  == RESPONSE_OK) {
    				cResponse.success = true;
    			} else {
    				cResponse.success = false;
    			}
    			
    			Log.e("WebService", "return="+cResponse.message);
    		} catch (ClientProtocolException e) {
    			Log.e("", "11111111");
    		} catch (IOException e) {
    			Log.e("", "222222222");
    		}
    		
    	}

        return cResponse;
    }

    /**
     * GETs link and returns the body. Any status other than 200 becomes an
     * IllegalArgumentException, so a returned response always has success true.
     */
    public static CommandResponse getData(String link, String sessionId)
    throws IOException, ClientProtocolException {
    	HttpGet httpWs = new HttpGet(link);
		httpWs.setHeader("Accept", "application/json");
		httpWs.setHeader("Content-Type", "application/json");
		HttpResponse response = getHttpClient().execute(httpWs);
        String data = EntityUtils.toString(response.getEntity());
    	
        StatusLine status     = response.getStatusLine();
        if (status.getStatusCode() != HttpStatus.SC_OK)   {
        	String msg;
        	// A 403 uses the reason phrase. A body starting exactly with "<html>" uses the text of
        	// its first h3, and anything else falls back to the reason phrase. For example, a 500
        	// with "<html><h3>Server down</h3></html>" throws "Server down". The message is null
        	// when the HTML has no h3 pair.
        	if (status.getStatusCode() == 403) {
        		msg = status.getReasonPhrase();
        	} else if (data.startsWith("<html>")) {
        		msg = getReason(data);
        	} else {	
        		msg = status.getReasonPhrase();
        	}
            throw new IllegalArgumentException (msg);
        }
        
        CommandResponse cResponse = new CommandResponse();
        cResponse.responseCode    = status.getStatusCode();
        cResponse.message         = data;
        
        if (status.getStatusCode()  == RESPONSE_OK) {
        	cResponse.success = true;
        } else {
        	cResponse.success = false;
        }
        
        return cResponse;
    }
    
    /**
     * Returns the text between the first "<h3>" and the first "</h3>", or null. Because 4 is added
     * first, begin is never below 3. So if "<h3>" is absent but "</h3>" lies past index 3, the
     * text from index 3 up to it is returned.
     */
    private static String getReason(String data)
    {
    	int begin = data.indexOf("<h3>") + 4;
    	int end = data.indexOf("</h3>");
    	if (begin >=0 && end > begin)
    		return data.substring(begin, end);
    	
    	return null;
    }
    
    /**
     * Reports GET as its method, but through HttpEntityEnclosingRequestBase it can carry a request
     * body, which HttpGet cannot.
     */
    public static class HttpGetWithEntity extends HttpEntityEnclosingRequestBase {
        public final static String METHOD_NAME = "GET";

        @Override
        public String getMethod() {
            return METHOD_NAME;
        }
    }    

    /**
     * Handles status the same way as getData, but the JSON form of input travels as the body of
     * the GET.
     */
    public static CommandResponse getDataWithEntity(String link, Map<String, Object> input)
    throws IOException, ClientProtocolException {
        final String reqJson = Util.getGson().toJson(input);

        HttpGetWithEntity httpWs = new HttpGetWithEntity();
        // URI.create throws IllegalArgumentException for a malformed link, before any network call
        // is made.
        httpWs.setURI(URI.create(link));
		httpWs.setHeader("Accept", "application/json");
		httpWs.setHeader("Content-Type", "application/json");
		httpWs.setEntity(new StringEntity(reqJson, "UTF-8"));
		HttpResponse response = getHttpClient().execute(httpWs);
        String data = EntityUtils.toString(response.getEntity());
    	
        StatusLine status     = response.getStatusLine();
        if (status.getStatusCode() != HttpStatus.SC_OK)   {
        	String msg;
        	if (status.getStatusCode() == 403) {
        		msg = status.getReasonPhrase();
        	} else if (data.startsWith("<html>")) {
        		msg = getReason(data);
        	} else {	
        		msg = status.getReasonPhrase();
        	}
            throw new IllegalArgumentException (msg);
        }
        
        CommandResponse cResponse = new CommandResponse();
        cResponse.responseCode    = status.getStatusCode();
        cResponse.message         = data;
        
        if (status.getStatusCode()  == RESPONSE_OK) {
        	cResponse.success = true;
        } else {
        	cResponse.success = false;
        }
 
        return cResponse;
    }
}
