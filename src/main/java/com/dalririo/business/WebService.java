/*
 * Wraps the calls to the position server. The public methods share one lazily built HTTP client
 * and lock on it, so requests run one at a time. The XML endpoints hand the body to a SAX handler
 * and return its parsed data. The counter endpoints read the body into a shared StringBuilder and
 * report success only when it equals the success marker. One method streams a downloaded file to
 * storage, and finish consumes each response entity afterwards.
 */
package com.dalririo.business;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dalririo.handler.DatabaseUpdateHandler;
import com.dalririo.handler.ImageUpdateHandler;
import com.dalririo.handler.PositionUpdateHandler;
import com.dalririo.utils.NetworkConnectivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/*
 * WebService class
 */
public class WebService {
    /**
     * Reply a counter endpoint sends on success. It is compared against the whole body once line
     * breaks are stripped.
     */
    private static final String SUCCESS = "1";
    
	/**
	 * Milliseconds allowed to open a connection (15 s). The socket timeout below allows 20 s of
	 * read inactivity.
	 */
	private static final int CONNECTION_TIMEOUT = 15000;
	private static final int SOCKET_TIMEOUT = 20000;
	private static final boolean DEBUG_MODE = false;
	
    /**
     * Created on first use by getInstance and shared afterwards. Its monitor is the lock that
     * serialises every request.
     */
    private static DefaultHttpClient sHttpClient = null;
    /**
     * Reused by setVote and both setView methods. It is only touched while the client lock is
     * held, and setLength(0) clears the previous reply before each read.
     */
    private static final StringBuilder sb = new StringBuilder();

	private static final String TAG = "WebService";

	/*
	 * Returns default HTTP client
	 */
	private static DefaultHttpClient getInstance() {
		// Builds the client on the first call only. Later calls return the same instance, so both
		// timeouts apply to every request.
		if (sHttpClient == null) {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
			sHttpClient = new DefaultHttpClient(httpParameters);
		}
		return sHttpClient;
	}
	
	/*
	 * Extracts data from server
	 */
	public static ArrayList<custDataset> getPosData() throws ParserConfigurationException, SAXException, IOException {		
		sHttpClient = WebService.getInstance();
		
		// Every method locks this same client, so a slow request blocks all other WebService calls
		// until it finishes or times out.
		synchronized (sHttpClient) {
			HttpGet httpGet = new HttpGet("http://api.positions.example/dalririo/getAllPositionInfo.php");

			HttpResponse response = null;
			try {			
				response = sHttpClient.execute(httpGet);
				// Any status other than 200 falls through to the null return after finish has run.
				if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = response.getEntity().getContent();
					
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					PositionUpdateHandler myExampleHandler = new PositionUpdateHandler();
					xr.setContentHandler(myExampleHandler);
				
					// A SAXException from malformed XML is not caught here and reaches the caller.
					// Client, I/O and parser-setup errors are swallowed and lead to null.
					xr.parse(new InputSource(is));					
					finish(response);
					return myExampleHandler.getParsedData();
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (ParserConfigurationException e) {
			} finally {
				// Runs on every exit, including the successful return, so the entity is consumed
				// even when parsing throws.
				finish(response);
			}
			return null;
		}
	}
	
	/*
	 * Checks for the latest available version of database
	 */
	public static custDBDataset getUpDataBase() throws ParserConfigurationException, SAXException, IOException {
		sHttpClient = WebService.getInstance();
		
		synchronized (sHttpClient) {							
			HttpGet httpGet = new HttpGet("http://api.positions.example/dalririo/getUpDataBase.php");
			HttpResponse response = null;
			try {						
				response = sHttpClient.execute(httpGet);
				
				// Same flow as getPosData but with the database-version handler. Returns null on
				// any failure except a SAXException, which propagates.
				if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = response.getEntity().getContent();
					
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					DatabaseUpdateHandler myExampleHandler = new DatabaseUpdateHandler();
					xr.setContentHandler(myExampleHandler);
				
					xr.parse(new InputSource(is));
					finish(response);
					return myExampleHandler.getParsedData();
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (ParserConfigurationException e) {
			} finally {
				finish(response);
			}
			return null;
		}
	}
	
	/*
	 * Retrieves all the images
	 */
	public static ArrayList<ImageInformation> getImages(Context ctx) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<ImageInformation> returnValue = null;
		sHttpClient = WebService.getInstance();
		
		synchronized(sHttpClient) {
			// The screen density chooses which image set the server lists.
			int resolution = ctx.getResources().getDisplayMetrics().densityDpi;
			String res = null;
			
			switch (resolution) {
			case DisplayMetrics.DENSITY_MEDIUM:
				res = "mres";
				break;

			case DisplayMetrics.DENSITY_HIGH:
				res = "hres";
				break;
				
			// Every density other than high asks for the medium set. For example, a 320 dpi screen
			// (DENSITY_XHIGH) gets mres.
			default:
				res = "mres";
				break;
			}
			
		    // Offline, no request is made and null is returned. ImageChecker then keeps its cached
		    // list.
		    if(NetworkConnectivity.isOnline(ctx)) {
				HttpGet httpGet = new HttpGet("http://api.positions.example/dalririo/GetUpPosCat.php?platform=android&resol=" + res);
				HttpResponse response = null;
				try {
					response = sHttpClient.execute(httpGet);
					if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						InputStream is = response.getEntity().getContent();
						
						SAXParserFactory spf = SAXParserFactory.newInstance();
						spf.setNamespaceAware(true);
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						ImageUpdateHandler myExampleHandler = new ImageUpdateHandler();
						
						xr.setContentHandler(myExampleHandler);
						xr.parse(new InputSource(is));
						finish(response);
						
						// Assigned only after a complete parse, so a failed request leaves
						// returnValue null.
						returnValue = myExampleHandler.getParsedData();
					}
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				} catch (ParserConfigurationException e) {
				} finally {
					finish(response);
				}
			}
		    return returnValue;
		}
	}
	
	/*
	 * Adds vote to server database
	 */
	public static boolean setVote(int userValue, int posId, String telId) throws IOException {
		boolean returnValue = false;
		sHttpClient = WebService.getInstance();
		
		synchronized (sHttpClient) {
			// Only the phone identifier is URL-encoded. The vote value and position id are
			// integers and need no escaping.
			String addr = "http://api.positions.example/dalririo/vote.php?posid=" + posId + "&uid=" + 
					URLEncoder.encode(telId, "UTF-8") + "&val=" + userValue;
			
			HttpGet httpGet = new HttpGet(addr);
			// Unlike the XML methods, network errors here are thrown to the caller as IOException
			// rather than turned into a false result.
			HttpResponse response = sHttpClient.execute(httpGet);
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity ht = response.getEntity();
				
				// Buffers the whole body in memory before reading it line by line.
				BufferedHttpEntity buf = new BufferedHttpEntity(ht);
				InputStream is = buf.getContent();
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				 
				sb.setLength(0);
				 
				String line; 
				// readLine drops line endings, so a body of "1" followed by a newline still
				// matches SUCCESS.
				while ((line = r.readLine()) != null) {
				    sb.append(line);
				}
				 
				finish(response);
				
				// contentEquals compares the full text, so a body such as "10" or "1 " counts as
				// failure.
				if(sb.toString().contentEquals(SUCCESS)) {
					returnValue = true;
				}
			}
			finish(response);
			return returnValue;
		}
	}
	
	/*
	 * Sets views one by one
	 */
	public static boolean setView(int posId) throws IOException {
		boolean returnValue = false;
		sHttpClient = WebService.getInstance();
		
		synchronized (sHttpClient) {
			// Records a single view for the position. The reply is handled exactly as in setVote.
			String addr = "http://api.positions.example/dalririo/setSeen.php?posId=" + posId;
			
			HttpGet httpGet = new HttpGet(addr);
			HttpResponse response = sHttpClient.execute(httpGet);
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity ht = response.getEntity();
				
				BufferedHttpEntity buf = new BufferedHttpEntity(ht);
				InputStream is = buf.getContent();
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				 
				sb.setLength(0);
				 
				String line; 
				while ((line = r.readLine()) != null) {
				    sb.append(line);
				}
				 
				finish(response);
				
				if(sb.toString().contentEquals(SUCCESS)) {
					returnValue = true;
				}
			}
			finish(response);
			return returnValue;
		}
	}
	
	/*
	 * Sets views of position for a specific date
	 */
	public static boolean setView(int posId, int nbView, Timestamp time) throws IOException {
		boolean returnValue = false;
		sHttpClient = WebService.getInstance();
		
		synchronized (sHttpClient) {
			// time.getTime() sends the day as milliseconds since the epoch. For example, a
			// Timestamp one day after the epoch sends 86400000.
			String addr = "http://api.positions.example/dalririo/setSeen.php?posId=" + posId + "&view=" + nbView +
					"&day=" + time.getTime();
			
			HttpGet httpGet = new HttpGet(addr);
			HttpResponse response = sHttpClient.execute(httpGet);
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity ht = response.getEntity();
				
				BufferedHttpEntity buf = new BufferedHttpEntity(ht);
				InputStream is = buf.getContent();
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				 
				sb.setLength(0);
				 
				String line; 
				while ((line = r.readLine()) != null) {
				    sb.append(line);
				}
				 
				finish(response);
				
				if(sb.toString().contentEquals(SUCCESS)) {
					returnValue = true;
				}
			}
			finish(response);
			return returnValue;
		}
	}

	/*
	 * Returns identifier of position of the day
	 */
	public static int getPosOfDay() throws IOException, ParserConfigurationException, SAXException {
		sHttpClient = WebService.getInstance();
		
		synchronized (sHttpClient) {
			HttpGet httpGet = new HttpGet("http://api.positions.example/dalririo/getPosOfDay.php");
			HttpResponse response = null;
			try {			
				response = sHttpClient.execute(httpGet);
				if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = response.getEntity().getContent();
					
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// Reuses the position handler, so the reply is parsed as a position list and
					// only the first entry's id is used.
					PositionUpdateHandler myExampleHandler = new PositionUpdateHandler();
					xr.setContentHandler(myExampleHandler);
				
					xr.parse(new InputSource(is));
					finish(response);
					
					ArrayList<custDataset> positions = myExampleHandler.getParsedData();
					// An empty list gives -1, the same value as a failed request, so callers
					// cannot tell the two apart.
					return positions.isEmpty() ? -1 : positions.get(0).getPosId();
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (ParserConfigurationException e) {
			} finally {
				finish(response);
			}
			return -1;
		}
	}
	
	/*
	 * Downloads external database file
	 */
	public static boolean getExternalDatabase(String pathStorage, custDBDataset dbInfo) {
		boolean returnValue = false;
								
		// A null dbInfo skips the request entirely, and the method returns false.
		if(dbInfo != null) {
			sHttpClient = WebService.getInstance();
			
			synchronized (sHttpClient) {
				// The address comes from dbInfo, which is of the type getUpDataBase returns.
				HttpGet httpGet = new HttpGet(dbInfo.getUrl() );
				try {			
					HttpResponse response = sHttpClient.execute(httpGet);
					if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						InputStream is = response.getEntity().getContent();
						
						BufferedInputStream db = new BufferedInputStream(is,1024);				
						// FileOutputStream replaces any existing file at pathStorage.
						BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(pathStorage),1024);
						byte[] buf = new byte[1024];
						// Copies in 1024-byte chunks until read returns -1 at end of stream. For
						// example, a 2500-byte file is written as 1024, 1024 and 452 bytes.
						while (true) {
							int read = db.read(buf);
							if (read <= 0)
								break;
							out.write(buf, 0, read);
						}
						db.close();	
						out.flush();
						out.close();
						
						finish(response);
						
						// True only after the whole body is written and both streams are closed.
						// An I/O error during the copy returns false and can leave a partial file
						// behind.
						returnValue = true;
					}
					finish(response);
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}
			}
		}
		return returnValue;
	}
	
	/*
	 * Sends a GET request to the given URL, returns the response only on success
	 */
	public static HttpResponse sendPUSHRequestToWebService(URI url) {
		HttpResponse response = null;
        sHttpClient = WebService.getInstance();
        
        synchronized (sHttpClient) {
        	HttpGet httpGet = new HttpGet(url);
        	try {
        		response = sHttpClient.execute(httpGet);
        		// The entity is consumed before the response is returned, so callers can use its
        		// status line and headers but not its body.
        		finish(response);
        		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        			return response;
        		}
        		return null;
        	} catch (UnknownHostException e) {
        		return null;
        	} catch (SocketTimeoutException e) {
        		return null;
        	} catch (ClientProtocolException e) {
        		return null;
        	} catch (SocketException e) {
        		return null;
        	} catch (IOException e) {
        		return null;
        	}
        }
	}
	
	/*
	 * Ends HTTP request
	 */
	private static void finish(HttpResponse response) {
		try {
			// Checks both the response and its entity, so it can be called from finally blocks
			// where execute threw and response is still null.
			if(response != null && response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
		} catch (IOException e) {
			// Failures are only logged, so finish never throws out of a finally block or replaces
			// the method's result.
			Log.e(TAG , "Error when finishing entity response",e);
		}
	}
}
