/*
 * Sends one-line XML action requests to the server over a new socket per request and returns its
 * whole reply as text. The constructor builds a TLSv1.2 `SSLContext` from a trust store and a
 * client key store in the working directory, both opened with one password. `getConnection` makes
 * sockets from that context, `sendRequest` writes the request and reads the reply, and
 * `pingServer` and `shutdownServer` choose timeouts and retry behaviour. Failures are reported
 * through the parent's `handleException` or turned into marker strings.
 */
package ServerConnector;

import RenviRio.RenviRio_2;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Handles connecting to the AccuServer via socket
 */
public class ServerSocketConnector
{
    /**
     * Used only to report exceptions, so a null parent would throw as soon as any error is
     * reported.
     */
    RenviRio_2 parent = null;

    int serverPort = 0;
    String serverAddress = "";
    /**
     * True here, so `getConnection` takes the SSL branch and depends on `ssl_ctx` having been
     * built by the constructor.
     */
    boolean secure = true;
    SSLContext ssl_ctx = null;
    /**
     * Base64 text decoded in the constructor into the password for both key stores and for the
     * client key entries.
     */
    String encodedKey = "YWJvdXR0aW1l";

    /**
     * If loading either store fails, the exception is reported and `ssl_ctx` stays null. Each
     * later connect attempt then throws inside `getConnection`'s loop, the socket stays null, and
     * requests return `ConnectError`. The port is parsed after the try, so a non-numeric port
     * throws out of the constructor.
     */
    public ServerSocketConnector(RenviRio_2 parent, String serverAddress, String serverPort)
    {
        this.parent = parent;

        try
        {
            //build the SSL context for secure sockets.
            if( secure && ssl_ctx == null )
            {
                KeyStore trustStore = KeyStore.getInstance("JKS");
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

                FileInputStream trustStoreStream = new FileInputStream(System.getProperty("user.dir") + "/remoteclienttruststore.jks");

                //Decode given key.
                String trustStoreKey = new String(Base64.decode(encodedKey),"UTF-8");

                trustStore.load(trustStoreStream, trustStoreKey.toCharArray());
                trustStoreStream.close();
                // The server's certificate must chain to an entry in this trust store for the
                // handshake to succeed.
                trustManagerFactory.init(trustStore);

                KeyStore keyStore = KeyStore.getInstance("JKS");
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                FileInputStream keyStoreStream = new FileInputStream(System.getProperty("user.dir") + "/remoteclient.jks");

                keyStore.load(keyStoreStream, trustStoreKey.toCharArray());
                keyStoreStream.close();
                // Supplies the client certificate if the server asks for one during the handshake.
                keyManagerFactory.init(keyStore, trustStoreKey.toCharArray());

                ssl_ctx = SSLContext.getInstance("TLSv1.2");

                ssl_ctx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            }
        }
        catch (Exception ex)
        {
            parent.handleException(ex);
        }

        this.serverAddress = serverAddress;
        this.serverPort = Integer.parseInt(serverPort);
    }

    /**
     * Default: up to three attempts, with connection errors logged.
     */
    private Socket getConnection(int timeout) throws Exception
    {
        return getConnection(timeout, true, true);
    }

    /**
     * Makes up to three attempts, or one when `retry` is false, pausing 100 ms after each failure.
     * For example, with `retry` false a refused connection costs one attempt plus 100 ms and
     * returns null. `createSocket(host, port)` connects with no connect timeout of its own, and
     * the TLS handshake takes place on first I/O.
     */
    private Socket getConnection(int timeout, boolean retry, boolean catchException) throws Exception
    {
        int trys = 3;
        if( retry == false )
        {
            trys = 1;
        }
        SSLSocketFactory sslSocketFactory = null;
        SocketFactory socketfactory = null;
        Socket socket = null;
        while( socket == null && trys > 0 )
        {
            try
            {
                if( secure )
                {
                    //Use security socket layers
                    sslSocketFactory = ssl_ctx.getSocketFactory();
                    socket = sslSocketFactory.createSocket(serverAddress, serverPort);
                }
                else
                {
                    //Insecure socket
                    socketfactory = SocketFactory.getDefault();
                    socket = socketfactory.createSocket(serverAddress, serverPort);
                }
            }
            catch (Exception ex)
            {
                if( catchException )
                {
                    parent.handleException(ex);
                }
            }
            if( socket != null )
            {
                // Read timeout in milliseconds; a read that exceeds it throws, and
                // `readSocketBytes` turns that into null.
                socket.setSoTimeout(timeout);

                if( socket.isInputShutdown() )
                {
                    System.out.println("down");
                }
            }
            if( socket == null )
            {
                //Pause before another attempt
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                }
                trys--;
            }
        }

        if( socket == null )
        {
            System.out.println("Could not connect to the Server.");
        }
        // A null socket makes `sendRequest` return `ConnectError`.
        return socket;
    }

    /**
     * Reads until the server closes its side, appending "\n" after each line, so a non-empty reply
     * always ends with a newline. Any read error, including the socket timeout, returns null
     * instead of a partial reply.
     */
    private String readSocketBytes(Socket socket) throws Exception
    {
        StringBuilder replyString = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

        String readLine;
        try
        {
            while( (readLine = reader.readLine()) != null )
            {
                replyString.append(readLine + "\n");
            }
        }
        catch (Exception ex)
        {
            parent.handleException(ex);
            reader.close();
            return null;
        }

        reader.close();
        return replyString.toString();
    }

    /**
     * Writes the request as UTF-8 with no trailing newline. The reply is read before the writer is
     * closed, because closing a socket stream closes the socket. When `waitForResponse` is false
     * the result is "".
     */
    private String sendRequest(Socket socket, String request, boolean waitForResponse) throws Exception
    {
        if( socket == null )
        {
            return "ConnectError";
        }

        OutputStream bout = new BufferedOutputStream(socket.getOutputStream());

        OutputStreamWriter out = new OutputStreamWriter(bout, "UTF8");

        out.write(request);
        out.flush();

        String replyString = "";
        if( waitForResponse )
        {
            replyString = readSocketBytes(socket);
        }
        out.close();
        return replyString;
    }

    /**
     * Uses a single attempt, a 1 s read timeout and no logging. It can return the reply text, null
     * after a failed read, `ConnectError`, or an `<Error>` wrapper for exceptions thrown while
     * sending.
     */
    public String pingServer() throws Exception
    {
        String reply = "";
        String request = "<POSServerRequest><Action>Ping</Action></POSServerRequest>";
        try
        {
            reply = sendRequest(getConnection(1000, false, false), request, true);
        }
        catch (Exception ex)
        {
            reply = "<Error>" + ex.getMessage() + "<Error>";
        }
        return reply;
    }

    /**
     * Uses three logged connection attempts and a 5 s read timeout; exceptions are logged and also
     * returned inside an `<Error>` wrapper.
     */
    public String shutdownServer()
    {
        String reply = "";
        String request = "<POSServerRequest><Action>ShutdownAccuServer</Action></POSServerRequest>";
        try
        {
            reply = sendRequest(getConnection(5000), request, true);
        }
        catch (Exception ex)
        {
            parent.handleException(ex);
            reply = "<Error>" + ex.getMessage() + "<Error>";
        }
        return reply;
    }
}
