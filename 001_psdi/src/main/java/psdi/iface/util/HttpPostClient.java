package psdi.iface.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpPostClient 
{
	/**
	 * Static and shared by every caller: the code and message of the last post are kept here and
	 * prefixed to the next getResponseString result, so concurrent posts can mix them up.
	 */
	private static String responseCode = "", responseMsg="";
	
    /**
     * Posts the given binary data to a servlet.
     * @param uri servlet url
     * @param data data to be posted
     * @param headers any request headers
     * @param contentType the content type of the data.  Default is text/xml if null or empty is passed
     * @return the response to the post from the server as an InputStream
     * @throws IOException
     */
    public static InputStream postBinaryData(String uri, byte[] data, Map headers, String contentType) throws IOException 
    {
        URL url = new URL(uri);
        URLConnection urlConnection = url.openConnection();
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        
        contentType = (contentType == null || contentType.equals("")) ? "text/xml" : contentType;
        urlConnection.setRequestProperty("Content-Type", contentType);
        
        if(headers != null)
        {
           // Both keys must be present; they are removed from the caller's map so they are not
           // sent as plain headers too. The map must therefore be mutable.
           if(headers.containsKey("username") && headers.containsKey("password"))
           {
              String username = (String) headers.remove("username");
              String password = (String) headers.remove("password");
              urlConnection.setRequestProperty("Authorization", getAuthHeader(username, password));
           }

           // Add each header to the request properties
           Iterator itr = headers.keySet().iterator();
           while(itr.hasNext())
           {
              String hdr = (String) itr.next();
              urlConnection.setRequestProperty(hdr, (String)headers.get(hdr));
           }
        }
        System.out.println("Posting data to servlet.....");
        OutputStream os = urlConnection.getOutputStream();
        os.write( data );
        os.flush();
        os.close();
        System.out.println("Successfully posted data");
        System.out.println("Retrieving response");

        // Only HTTP connections report a status; for other schemes the stored code and message
        // keep their earlier values.
        if(urlConnection instanceof HttpURLConnection)
        {
           System.out.println("Response Code: " +  ((HttpURLConnection)urlConnection).getResponseCode() + " " +
                           ((HttpURLConnection)urlConnection).getResponseMessage());
           responseCode = "" + ((HttpURLConnection)urlConnection).getResponseCode();
           responseMsg = ((HttpURLConnection)urlConnection).getResponseMessage();
        }
        
        // Return the raw response stream.
        InputStream input = urlConnection.getInputStream();
        return input;
     }
    
    private static String getAuthHeader( String username, String password)
    {
   	     String authString = username + ":" + password;
         // Encodes with the platform default charset, so non-ASCII credentials depend on the JVM
         // setting.
         return ("Basic " + new String(Base64.getEncoder().encode(authString.getBytes())));
    }

    /**
     * Posts text data to a servlet
     * @param uri the servlet URI
     * @param data the data to be posted
     * @param headers any request headers
     * @param contentType the content type of the data to be posted
     * @return the servlet response as an InputStream
     * @throws IOException
     */
    public static InputStream postTextData( String uri, String data, Map headers, String contentType ) throws IOException 
    {
    	String charset = null;
        // A missing content type defaults to "text/xml" with UTF-8. A given type without a charset
        // parameter also encodes as UTF-8, but the header is sent unchanged.
        if ( contentType == null || contentType.equals("") )
        {
           contentType = "text/xml";
           charset = "UTF-8";
        }
        else
        {
        	// extract the char encoding from the content type if present
         	charset = extractCharEncoding( contentType );   
        }
     
        if ( charset == null ) // default charset if not specified in the contenttype
         	charset = "UTF-8"; 
        return postBinaryData(uri, data.getBytes( charset ), headers, contentType);        
     } 

    
    
    private static String extractCharEncoding( String contentType )
    {
       String charset = null;
       if (contentType !=null) 
       {
           // Content-Type headers can also specify a charset, for example:
           //
           // Content-Type: text/html; charset=iso-8859-1
           final int spaceNdx = contentType.indexOf(';');
           // A ';' at index 0 or as the last character yields no charset.
           if (spaceNdx > 0 && spaceNdx < (contentType.length() - 1)) 
           {
             final String params = contentType.substring(spaceNdx + 1).trim();
             if (params.toLowerCase().startsWith("charset")) 
             {
               final int eqNdx = params.indexOf('=');
               if (eqNdx > 0 && eqNdx < (params.length() - 1)) 
               {
                 final String charsetName = params.substring(eqNdx + 1).trim();
                 if (charsetName.length() > 0) 
                 {
                   charset = charsetName;
                 }
              }
            }
         }
      }
      return charset;
    }

  /**
   * Posts URL-Encoded data to a servlet
   * @param uri the servet URI
   * @param requestProps any request parameters as a Map; the keys and values in the map should be in un-encoded form,
   *               before calling this method
   * @param headers any request headers as a Map; Note for BASIC Auth please pass the headers with the keys as 
   *                    "username" and "password"
   * @return the servlet response as an InputStream
   * @throws Exception
   */
    public static InputStream postURLEncodedData( String uri, Map requestProps, Map headers) throws Exception 
    {
       String urlEncodedString = getURLEncodedString( requestProps );
       return postTextData(uri, urlEncodedString, headers, "application/x-www-form-urlencoded");
    }
    
    
    public static String getURLEncodedString( Map requestProps ) throws Exception 
    {
        // Encode each value in the given request params Map.
        StringBuffer buffer = new StringBuffer();
        // Entries are joined with '&' and only values are encoded; names go in as given, so names
        // with reserved characters corrupt the form. A null value makes URLEncoder throw.
        Iterator itr = requestProps.keySet().iterator();
        while (itr.hasNext()) 
        {
           if (buffer.length() > 0)
             buffer.append("&");

          String name = (String) itr.next();
          String value = (String) requestProps.get(name);
          buffer.append(name).append("=").append(URLEncoder.encode(value, "UTF-8"));
        }
        return buffer.toString();
    } 

   /**
    * Extracts string content from the given InputStream
    * @param is the InputStream 
    * @return a string representation of the InputStream content
    * @throws IOException
    */
   public static String getResponseString( InputStream is ) throws IOException 
   {
        BufferedReader br = null;
        try
        {
           // Read the response from the server.
            br = new BufferedReader( new InputStreamReader(is) );  
           StringBuffer response = new StringBuffer();
           String line = null;
           while((line=br.readLine()) != null)
           {
              // Line breaks are normalised to the local separator, and a final trailing newline is
              // dropped.
              if(response.length() > 0)
                 response.append(System.getProperty("line.separator"));
              response.append(line);
           }
           // Result format is "code:message:body", e.g. "200:OK:<xml/>".
           return (HttpPostClient.responseCode + ":" + HttpPostClient.responseMsg + ":" + response.toString());
        }
        finally
        {
           if(br != null)
              br.close();
        }
      }
 
    /**
     * Reads the content of a file and returns it as a byte array
     * @param fileName the full path name of the file to be read
     * @return a byte array containing the data of the file
     * @throws IOException
     */
    public static byte[] readBinaryData( String fileName ) throws IOException
    {
        BufferedInputStream inputStream = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try 
        {
            // Read the file as binary
            inputStream = new BufferedInputStream( new FileInputStream(fileName) );
            int len=0;
            while( (len=inputStream.read(buf, 0, buf.length)) != -1)
               baos.write(buf, 0, len);
            
        }
        finally
        {
         if(inputStream != null)
      	     inputStream.close();
      	  }
        return baos.toByteArray();
    }
    
    /**
     * Reads the context of a file as text and returns it as a String
     * @param fileName the full path name of the file to be read
     * @param charEncoding the character encoding to be used to decode the bytes in the file
     * @return a String containing the content of the file
     * @throws IOException
     */
    public static String readTextData( String fileName, String charEncoding ) throws IOException
    {
      StringBuffer buffer = new StringBuffer();  
      char[] buf = new char[4096];
      BufferedReader reader=null;
      try
      {
          // An empty or null encoding falls back to FileReader, which uses the platform default
          // charset.
          if(charEncoding != null && !charEncoding.equals(""))
          {
             reader = new BufferedReader( new InputStreamReader( new FileInputStream(fileName), charEncoding) );
          } 
          else
          {
             reader = new BufferedReader( new FileReader(fileName));
          } 
          
          int len=0;
          while( (len = reader.read(buf, 0, buf.length)) != -1)
            buffer.append(buf, 0, len);
      
      }
      finally
      {
         if(reader != null)
            reader.close();
      }
      return buffer.toString();
    }
    
    public static void main(String[] args) throws Exception
    {
      Map map = parseParams(args);
      String uri = (String) map.get("uri");
      String fileName = (String) map.get("file");
      System.out.println("uri: " + uri);
      System.out.println("fileName: " + fileName);

      String contentType = "text/xml";
      String charset = (String) map.get("charset");
      // The charset is sent only in the Content-Type, so the file bytes are posted as-is.
      if(charset != null)
      {
        contentType += "; charset=" + charset;
        map.remove("charset");
      }

      byte[] data = HttpPostClient.readBinaryData( fileName);
      // Remaining parsed options such as sender and interface are sent as request headers.
      map.remove("uri");
      map.remove("file");
      InputStream inputStream = HttpPostClient.postBinaryData(uri, data, map, contentType);
      String response = HttpPostClient.getResponseString( inputStream );
      System.out.println("Reponse is :" + response);
    }
    
    private static Map parseParams(String[] args)
    {
       Map map = new HashMap();
       for(int i=0; i < args.length; i++)
       {
           // Option names are case-insensitive except -username and -password, which must be
           // lowercase.
           if( "-uri".equalsIgnoreCase(args[i]) || "-file".equalsIgnoreCase(args[i]) || 
        	   "-charset".equalsIgnoreCase(args[i]) || "-interface".equalsIgnoreCase(args[i]) ||
        	   "-sender".equalsIgnoreCase(args[i]) || "-username".equals(args[i]) ||
        		 "-password".equals(args[i]))
       	   {
            // printUsage exits the JVM, so the i + 1 read below never runs past the end.
            if (i == args.length - 1)
               printUsage();
            
            map.put(args[i].substring(1).toLowerCase(), args[i + 1]);
            // Skips over the value just consumed.
            i = i + 1;
        }
     }

     if (!map.containsKey("uri") || !map.containsKey("file")) 
        printUsage();
     return map;
    }

    private static void printUsage()
    {
     System.out.println("Invalid parameters");	
     System.out.println("Usage: java psdi.iface.servlet.HttpPostClient -uri -file" + 
                                          " -charset [optional] -username [optional] -password [optional] -sender [optional] -interface [optional] ");
     System.exit(-1);
    }
}
