// Stand-in for AccuServer, the server that RenviRio restarts (README: Stand-ins). It answers
// RenviRio's requests over TLS 1.2 on localhost, one request per connection, on the port in
// ACCUSERVER_PORT (default 10000), with the key pair in accuserver.p12 that stubs/runfolder makes.
// Each action it serves is appended, with its process id, to AccuServer.log. Asked to shut down,
// it takes a second to stop and goes on answering meanwhile.
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccuServer
{
    static final String REQUEST_END = "</POSServerRequest>";

    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(System.getenv().getOrDefault("ACCUSERVER_PORT", "10000"));
        // The stand-in's own store password, the one stubs/runfolder gives accuserver.p12.
        char[] password = "accuserver".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("accuserver.p12"))
        {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keyManagerFactory.getKeyManagers(), null, null);

        try (ServerSocket server = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress()))
        {
            while( true )
            {
                try (Socket socket = server.accept())
                {
                    String action = readAction(socket.getInputStream());
                    Files.writeString(Paths.get("AccuServer.log"), ProcessHandle.current().pid() + " " + action + "\n",
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    boolean known = action.equals("Ping") || action.equals("ShutdownAccuServer");
                    Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                    out.write(known ? "<POSServerReply><Status>OK</Status></POSServerReply>\n"
                            : "<POSServerReply><Error>Unsupported Action</Error></POSServerReply>\n");
                    out.flush();
                    if( action.equals("ShutdownAccuServer") )
                    {
                        Executors.newSingleThreadScheduledExecutor().schedule(() -> System.exit(0), 1, TimeUnit.SECONDS);
                    }
                }
                catch (IOException ex)
                {
                    // A client that left before its request was read, such as a port probe.
                }
            }
        }
    }

    /** Reads the request up to its closing tag (the client sends no newline) and returns its Action. */
    static String readAction(InputStream input) throws IOException
    {
        Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8);
        StringBuilder request = new StringBuilder();
        int c;
        while( request.indexOf(REQUEST_END) < 0 && (c = reader.read()) >= 0 )
        {
            request.append((char) c);
        }
        int start = request.indexOf("<Action>");
        int end = request.indexOf("</Action>");
        return start >= 0 && end > start ? request.substring(start + "<Action>".length(), end) : "";
    }
}
