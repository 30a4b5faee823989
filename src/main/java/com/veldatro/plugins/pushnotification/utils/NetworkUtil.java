/*
 * Sends HTTP GET requests on a new background thread and reads response bodies into strings. The
 * caller gets nothing back: the response is only logged, and any exception is logged and dropped.
 * The reader joins lines and closes its stream; closeStream ignores null and flushes output
 * streams before closing them.
 */
package com.veldatro.plugins.pushnotification.utils;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkUtil {
	
	/*
	 * Characters left unencoded when encoding a request URL.
	 */
	private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
	public static final String POST = "POST";
	public static final String GET  = "GET";
	
	public static void sendGetRequestToURL(final String urlWithData)
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Letters, digits and the allowed characters stay as they are and everything
					// else is percent-encoded, so existing %xx escapes and URL separators survive
					// while a space becomes %20.
					String urlEncoded = Uri.encode(urlWithData, ALLOWED_URI_CHARS);
					Util.showLog("URL to Send: " + urlEncoded );
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse  httpResponse = httpClient.execute(new HttpGet(urlEncoded));
					String res = readDataFromInputStream( httpResponse.getEntity().getContent());
					Util.showLog("Response From Server: " + res);
				} catch (Exception e) {
					Util.showErrorLog(e.getMessage());
				} 
			}
		}).start();
	}
	
		


	public static String readDataFromInputStream(InputStream inputStream)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder responseData = new StringBuilder();
		try
		{
			String str = "";
			// readLine strips line terminators, so a body of "a\nb" comes back as "ab".
			while( (str = reader.readLine() ) != null)
			{
				responseData.append(str);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			// Runs in finally, so the stream is closed even after an IOException, and whatever was
			// read before it is still returned.
			closeStream(inputStream);
			closeStream(reader);
		}
		
		return responseData.toString();
	}
	
	public static void closeStream(Object stream)
	{
		if(stream != null)
		{
			try
			{
				// Objects that are neither an InputStream nor an OutputStream are left untouched.
				if(stream instanceof InputStream)
				{
					((InputStream)stream).close();
				}
				else if(stream instanceof OutputStream)
				{
					((OutputStream)stream).flush();
					((OutputStream)stream).close();
				}
			}
			catch (IOException e) {
				Util.showErrorLog(e.getMessage());
			}
		}
	}

}
