/*
 * Speaks HTTP/1.1 directly over a plain or TLS socket, with one socket opened and closed per call.
 * request writes the request line and headers by hand, with either a JSON body or, for type 1, the
 * bytes wrapped in a multipart form upload. It then parses the reply: getMethod reads the status
 * line, headers and any Content-Length body, and getTrunkData reads chunked bodies. Both build on
 * readLineData, which splits the stream at CRLF. Result codes follow HTTPResponseData: 0 for a
 * success status, 1 for any other status, 2 on any exception.
 */
package com.selvemex.smarthome.http;

import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpClientBySocket
{

    private static final String className = HttpClientBySocket.class.getName();

    public static HTTPResponseData get(String url)
    {
        return request(url, "get", null, 0);
    }

    /**
     * Encodes the string as UTF-8 before sending. Returns null instead of a result when
     * requestData is null or encoding throws, because that exception is swallowed here.
     */
    public static HTTPResponseData post(String url, String requestData)
    {
        HTTPResponseData httpResponseData = null;
        try
        {
            httpResponseData = request(url, "post", requestData.getBytes("UTF-8"), 0);
        }
        catch (Exception e)
        {
        }
        return httpResponseData;
    

    }

    /**
     * Sends the bytes unchanged under the JSON Content-Type.
     */
    public static HTTPResponseData post2(String url, byte[] requestData)
    {
        return request(url, "post", requestData, 0);
    }
    
    /**
     * Sends the bytes as the single file part of a multipart/form-data upload (type 1).
     */
    public static HTTPResponseData postFile(String url,byte[] requestData){
        return request(url, "post", requestData, 1);
    }
    /**
     * Like post: a null requestData or a failed encoding gives a null result.
     */
    public static HTTPResponseData put(String url, String requestData)
    {
        HTTPResponseData httpResponseData = null;
        try
        {
            httpResponseData = request(url, "put", requestData.getBytes("UTF-8"), 0);
        }
        catch (Exception e)
        {
        }
        return httpResponseData;
    }

    public static HTTPResponseData delete(String url)
    {
        return request(url, "delete", null,0);
    }

    /**
     * Appends the token whenever the URL contains SDKConfig.eurl and a '?', with no check for an
     * existing token; a URL ending in '?' gains 'access_token=T' directly.
     */
    private static String changeURL(String url)
    {
        if ((url.indexOf(SDKConfig.eurl) > -1) && url.indexOf("?") > -1)
        {
            return url + "access_token=" + SDKConfig.accessToken;
        }
        return url;
    }

    // 信任所有证书
    private static final TrustManager TRUST_ALL_MANAGER = new X509TrustManager()
    {
        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException
        {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException
        {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return null;
        }
    };

    /**
     * type selects the body format. With 0, requestData is sent as a JSON body, or only headers
     * are sent when it is null; with 1, it is wrapped in a multipart upload. Only type 0 bodies
     * are logged as text, since type 1 carries file bytes.
     */
    private static HTTPResponseData request(String urlPath, String method, byte[] requestData,int type)
    {
        Logger.getInstance().i(className, "request", "http请求url:" + urlPath);
        if (requestData != null&&type==0)
        {
            Logger.getInstance().i(className, "request", "http请求数据:" + new String(requestData));
        }
        HTTPResponseData responseData = new HTTPResponseData();
        Socket socket = null;
        try
        {
            URL url = new URL(urlPath);
            // getFile keeps the query string, so '/a?b=1' stays in the request line. A URL with no
            // path gives '' and is sent as '/'.
            String path = url.getFile();
            if (path.equals(""))
            {
                path = "/";
            }
            String ip = url.getHost();
            // getPort is -1 when the URL names no port, hence the 443 and 80 defaults below.
            int port = url.getPort();
            byte[] data = null;
            if (urlPath.startsWith("https"))
            {
                if (port == -1)
                {
                    port = 443;
                }

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] { TRUST_ALL_MANAGER }, null);
                SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                // createSocket(host, port) connects at once, so the 15-second connect timeout
                // below applies only to plain HTTP.
                socket = socketFactory.createSocket(ip, port);
            }
            else
            {
                if (port == -1)
                {
                    port = 80;
                }
                socket = new Socket();
                // If an interface named tun0 exists, its first IPv4 address becomes the socket's
                // local address, and port 0 lets the system pick a free local port. Otherwise the
                // system chooses the local address.
                NetworkInterface anInterface = NetworkInterface.getByName("tun0");
                String clientIP = null;
                if (anInterface != null)
                {
                    for (Enumeration<InetAddress> inetAddress = anInterface.getInetAddresses(); inetAddress.hasMoreElements();)
                    {
                        InetAddress nextElement = inetAddress.nextElement();
                        if (nextElement instanceof Inet4Address)
                        {
                            clientIP = nextElement.getHostAddress();
                            break;
                        }
                        
                    }
                }
                if (clientIP != null)
                {
                    socket.bind(new InetSocketAddress(clientIP, 0));
                }
                socket.connect(new InetSocketAddress(ip, port), 15000);
            }
            // Each read on the socket waits at most 30 seconds; a stall throws and ends in code 2.
            socket.setSoTimeout(30000);
            StringBuffer request = new StringBuffer();
            if (type ==0){
            request.append(method.toUpperCase() + " " + path + " HTTP/1.1");
            request.append("\r\n");
            // The Host header always carries the port, as in 'HOST: host:80', even for the default
            // port.
            request.append("HOST: " + ip + ":" + port);
            request.append("\r\n");
            request.append("Content-Type: application/json; charset=utf-8");
            request.append("\r\n");
            if (requestData != null)
            {
                // Content-Length counts the bytes of requestData. Those bytes are written right
                // after the blank line that ends the headers.
                request.append("Content-Length: " + requestData.length);
                request.append("\r\n");
                request.append("\r\n");
                // 发送
                socket.getOutputStream().write(request.toString().getBytes());
                socket.getOutputStream().write(requestData);
            }
            else
            {
                // Without a body, the blank line alone ends the headers.
                request.append("\r\n");
                // 发送
                socket.getOutputStream().write(request.toString().getBytes());
            }
            }
            else
            {
                
               
                String boundary = "ZnGpDtePMx0KrHh_G0X99Yef9r8JZsRJSXC";
                request.append(method.toUpperCase() + " " + path + " HTTP/1.1");
                request.append("\r\n");
                request.append("HOST: " + ip + ":" + port);
                request.append("\r\n");
                request.append("Connection: keep-alive");
                request.append("\r\n");
                request.append("Content-Type: multipart/form-data; boundary="+boundary);
                request.append("\r\n");
                
                // The multipart body is built first so its total length is known before the
                // headers are sent. It holds an opening boundary with part headers naming field
                // 'uploadfile' and file 'people.jpg', then the raw bytes, then the closing
                // boundary followed by '--'. Content-Length covers all three pieces.
                ByteArrayOutputStream  baos=new ByteArrayOutputStream ();
                StringBuilder sb = new StringBuilder();  
                sb.append("--").append(boundary).append("\r\n");  
                sb.append("Content-Disposition: form-data; name=\"uploadfile\"; filename=\"people.jpg\"\r\n");  
                sb.append("Content-Type: application/octet-stream\r\n");  
                sb.append("\r\n");
                String str1=sb.toString();
                String str2="\r\n--"+boundary+"--\r\n";
                baos.write(str1.getBytes());
                baos.write(requestData);
                baos.write(str2.getBytes());
                
                request.append("Content-Length: " + baos.toByteArray().length);
                request.append("\r\n");
                request.append("\r\n");
                socket.getOutputStream().write(request.toString().getBytes());
                socket.getOutputStream().write(baos.toByteArray());
                
            }
            socket.getOutputStream().flush();
            // 服务器响应
            InputStream is = socket.getInputStream();

            Map<String, Object> headers = getMethod(is);
            byte[] result = (byte[]) headers.get("message");
            // A reply with no Content-Length body is read here as chunked when Transfer-Encoding
            // says so; otherwise message stays null.
            if (result == null)
            {
                String chunked = (String) headers.get("transfer-encoding");
                // Header values keep the space after the colon, hence the trim.
                if (chunked != null && chunked.trim().equalsIgnoreCase("chunked"))
                {
                    result = getTrunkData(is);
                }
            }
            data = result;
            // code is the second word of the status line. If the reply did not start with
            // 'HTTP/1.', code is missing, Integer.valueOf throws, and the call ends with code 2.
            int httpCode = Integer.valueOf((String) headers.get("code"));
            // GET counts only 200 as success; post and put accept 200 or 201, and delete accepts
            // 200 or 204.
            if (method.equals("get") && (httpCode == 200))
            {
                responseData.code = 0;
            }
            else if ((method.equals("post") || method.equals("put")) && (httpCode == 201 || httpCode == 200))
            {
                responseData.code = 0;
            }
            else if (method.equals("delete") && (httpCode == 204 || httpCode == 200))
            {
                responseData.code = 0;
            }
            else
            {
                responseData.code = 1;
            }
            if (data != null)
            {
                responseData.message = new String(data, "UTF-8");

                Logger.getInstance().i(className,
                        "request", "http " + method + ",httpCode=" + httpCode + " result:" + responseData.message);
            }
            // httpCode is set last, so it stays 0 if anything above threw.
            responseData.httpCode = httpCode;
        }
        catch (Exception e)
        {
            Logger.getInstance().e(className, "request", "HttpClient " + method + "请求失败", e);
            responseData.code = 2;
        }
        finally
        {
            if (socket != null)
            {
                try
                {
                    // Close errors are ignored so they cannot replace the result already built.
                    socket.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        return responseData;
    }

    /**
     * 获取trunk数据
     */
    private static byte[] getTrunkData(InputStream is) throws Exception
    {
        // Each chunk starts with a hex size line, for example '1a' for 26 bytes; exactly that many
        // bytes are collected, then the chunk's trailing CRLF is dropped. Reading stops at a size
        // of 0, after skipping the two bytes that follow it. For '5\r\nhello\r\n0\r\n\r\n' the
        // result is 'hello'.
        ByteArrayOutputStream arrayOUT = new ByteArrayOutputStream();
        while (true)
        {
            byte[] lenData = readLineData(is);
            int len = Integer.valueOf(new String(lenData), 16);
            if (len == 0)
            {
                is.skip(2);
                return arrayOUT.toByteArray();
            }
            byte[] tmp = new byte[len];
            int i = 0;
            byte[] temp;
            // Reads use a buffer of at most 1024 bytes. After a partial read the buffer shrinks to
            // what is left, so no read takes bytes past the chunk end.
            if (len > 1024)
            {
                temp = new byte[1024];
            }
            else
            {
                temp = new byte[len];
            }
            do
            {
                int j = is.read(temp);
                if (j == -1)
                {
                    // A stream ending inside a chunk throws, which request reports as code 2.
                    throw new EOFException();
                }
                System.arraycopy(temp, 0, tmp, i, j);
                i += j;
                if (i == len)
                {
                    is.read();// trunk最后的\r\n要去掉
                    is.read();
                    arrayOUT.write(tmp);
                    break;
                }
                if ((len - i) > 0)
                {
                    temp = new byte[len - i];
                }

            } while (true);
        }

    }

    /**
     * 获取http这一行
     */
    private static Map<String, Object> getMethod(InputStream is) throws Exception
    {
        // The map holds header names lower-cased as keys with their raw values, 'message' with the
        // body bytes when Content-Length is above 0, and 'code' with the status text. Header lines
        // are read until the empty line that ends them.
        Map<String, Object> result = new HashMap<String, Object>();
        String line = readLine(is);
        if (line == null)
        {
            return null;
        }
        line = line.trim();
        int contentLen = 0;

        while (true)
        {
            String header = readLine(is);
            if (header == null || header.equals(""))
            {
                break;
            }
            // A header whose value contains another colon, such as a time, splits into more than
            // two parts and is not stored.
            String[] parts = header.split(":");
            if (parts.length == 2)
            {
                String key = parts[0].toLowerCase();
                String value = parts[1];
                // Any key containing 'content-length' sets the body size. With 0 or no such
                // header, no body is read here and the caller checks for chunked data.
                if (key.indexOf("content-length") > -1)
                {
                    contentLen = Integer.valueOf(value.trim());
                }
                result.put(key, value);
            }
        }
        if (contentLen > 0)
        {// 字节循环获取
            byte[] responseData = new byte[contentLen];
            int i = 0;
            byte[] temp = new byte[1024];
            // Bodies over 1024 bytes go through a 1024-byte buffer until exactly contentLen bytes
            // are copied. Smaller ones are read straight into the target array, and an early end
            // of stream throws EOFException.
            if (contentLen > 1024)
            {
                do
                {
                    int j = is.read(temp);
                    System.arraycopy(temp, 0, responseData, i, j);
                    i += j;
                } while (i != contentLen);
            }
            else
            {
                while (i < contentLen)
                {
                    int j = is.read(responseData, i, contentLen - i);
                    if (j == -1)
                    {
                        throw new EOFException();
                    }
                    i += j;
                }
            }

            result.put("message", responseData);
        }
        if (line.toUpperCase().startsWith("HTTP/1."))
        {
            // For 'HTTP/1.1 404 Not Found' this stores '404'.
            String code = line.split(" ")[1];
            result.put("code", code);
        }

        return result;

    }

    /**
     * 从socket中读取一行数据
     */
    private static String readLine(InputStream in) throws Exception
    {
        // Decodes one CRLF-terminated line as UTF-8 and logs it at debug level. A line cut off by
        // the end of the stream gives null from readLineData, and decoding null throws.
        byte[] data = readLineData(in);
        String result = new String(data, "UTF-8");
        Logger.getInstance().d(className, "readLine", result);
        return result;
    }

    /**
     * 读取一行数据
     */
    private static byte[] readLineData(InputStream in) throws Exception
    {
        // 读取行
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // One byte of lookahead is kept in pre; the method returns the bytes before the first CR
        // LF pair, without the pair, and a lone CR keeps its place in the line. For 'HTTP/1.1 200
        // OK\r\n' it returns 'HTTP/1.1 200 OK'. A bare '\r\n' gives an empty array, which
        // getMethod takes as the end of the headers. It returns null when the stream ends before
        // any CRLF.
        int i = -1;
        int pre = in.read();
        while ((i = in.read()) != -1)
        {
            if (pre == '\r' && i == '\n')
            {
                byte[] data = os.toByteArray();
                return data;
            }
            os.write(pre);
            pre = i;
        }
        return null;
    }

}
