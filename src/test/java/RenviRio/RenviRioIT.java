package RenviRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs RenviRio.jar as a user does, in a run folder made by stubs/runfolder, with stubs/ first on
 * PATH for cmd.exe. AccuServer.log in the run folder tells which server process served what.
 */
class RenviRioIT
{
    static final Path STUBS = Paths.get("stubs").toAbsolutePath();

    @TempDir
    Path run;
    final List<Process> started = new ArrayList<>();
    /** ACCUSERVER_SERVICE: "1" installs the service AccuServer-Service in the cmd.exe stand-in. */
    String service = "";
    ServerSocket stalling;

    @BeforeEach
    void makeRunFolder() throws Exception
    {
        assertEquals(0, new ProcessBuilder(STUBS.resolve("runfolder").toString(), run.toString())
                .inheritIO().start().waitFor());
    }

    @AfterEach
    void endStartedProcesses() throws Exception
    {
        started.forEach(Process::destroy);
        if( stalling != null )
        {
            stalling.close();
        }
        // Servers that the program or cmd.exe started are known by the ids they logged, or by
        // the id that net start kept.
        List<String> ids = served().stream().map(entry -> entry.split(" ")[0]).collect(Collectors.toList());
        Path serviceId = run.resolve("AccuServer-Service.pid");
        if( Files.exists(serviceId) )
        {
            ids.add(Files.readString(serviceId).trim());
        }
        for( String id : ids )
        {
            ProcessHandle.of(Long.parseLong(id))
                    .filter(process -> process.info().commandLine().orElse("").contains("AccuServer"))
                    .ifPresent(ProcessHandle::destroy);
        }
    }

    @Test
    void restartsServerRunAsProgram() throws Exception
    {
        Process server = start("10101", "java", "-cp", ".", "AccuServer");
        awaitListening(10101);

        Process program = start("10101", "java", "-jar", "RenviRio.jar", "10101");

        assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, program.exitValue());
        List<String> served = served();
        assertEquals(List.of(server.pid() + " Ping", server.pid() + " ShutdownAccuServer"), served.subList(0, 2));
        String last = served.get(served.size() - 1);
        assertTrue(last.endsWith(" Ping"), last);
        assertNotEquals(String.valueOf(server.pid()), last.split(" ")[0]);
    }

    @Test
    void restartsServerRunAsService() throws Exception
    {
        service = "1";
        assertEquals(0, start("10000", STUBS.resolve("cmd.exe").toString(), "/c", "net", "start", "AccuServer-Service").waitFor());

        Process program = start("10000", "java", "-jar", "RenviRio.jar");

        assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, program.exitValue());
        List<String> served = served();
        String first = served.get(0).split(" ")[0];
        assertEquals(first + " Ping", served.get(0));
        assertTrue(served.stream().noneMatch(entry -> entry.endsWith(" ShutdownAccuServer")), served.toString());
        String last = served.get(served.size() - 1);
        assertTrue(last.endsWith(" Ping"), last);
        assertNotEquals(first, last.split(" ")[0]);
    }

    @Test
    void reportsServerThatDoesNotAnswer() throws Exception
    {
        Process program = start("10102", "java", "-jar", "RenviRio.jar", "10102");

        Path output = run.resolve("program.out");
        for( int i = 0; i < 300 && !Files.readString(output).contains("Could not connect to the Server."); i++ )
        {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(output).contains("Could not connect to the Server."));
        assertFalse(program.waitFor(2, TimeUnit.SECONDS), "the window stays open on the error");
    }

    /**
     * A server that stops answering: it answers none of the requests (0), only the initial ping
     * (1), or the ping and the shutdown request (2); the read of each later one times out.
     */
    @ParameterizedTest
    @ValueSource(ints = { 0, 1, 2 })
    void reportsServerThatStopsAnswering(int answered) throws Exception
    {
        AtomicInteger ended = serveStalling(10103, answered);
        // The initial ping alone, or the five requests of a whole run: the ping, the shutdown,
        // the pings that wait for the stop and for the start, and the last one.
        int requests = answered == 0 ? 1 : 5;

        Process program = start("10103", "java", "-jar", "RenviRio.jar", "10103");

        Path output = run.resolve("program.out");
        for( int i = 0; i < 300 && ended.get() < requests && !Files.readString(output).contains("Exception in thread"); i++ )
        {
            Thread.sleep(100);
        }
        assertFalse(program.waitFor(1, TimeUnit.SECONDS), "the window stays open on the error");
        assertFalse(Files.readString(output).contains("Exception in thread"), Files.readString(output));
        assertEquals(requests, ended.get());
    }

    /**
     * Serves the port over TLS with the stand-in's key pair, answering OK to the first requests
     * and reading each later one with no reply until the client gives up. Counts the requests
     * that ended.
     */
    AtomicInteger serveStalling(int port, int answered) throws Exception
    {
        char[] password = "accuserver".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(run.resolve("accuserver.p12")))
        {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keyManagerFactory.getKeyManagers(), null, null);
        stalling = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        AtomicInteger ended = new AtomicInteger();
        new Thread(() ->
        {
            while( !stalling.isClosed() )
            {
                try (Socket socket = stalling.accept())
                {
                    // The request comes in one TLS record, so one read takes it.
                    InputStream in = socket.getInputStream();
                    in.read(new byte[1024]);
                    if( ended.get() < answered )
                    {
                        socket.getOutputStream().write("<POSServerReply><Status>OK</Status></POSServerReply>\n".getBytes(StandardCharsets.UTF_8));
                    }
                    else
                    {
                        while( in.read() >= 0 )
                        {
                        }
                    }
                }
                catch (IOException ex)
                {
                }
                ended.incrementAndGet();
            }
        }).start();
        return ended;
    }

    /** Starts a command in the run folder on the port, with its output in program.out. */
    Process start(String port, String... command) throws IOException
    {
        ProcessBuilder builder = new ProcessBuilder(command).directory(run.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(run.resolve("program.out").toFile()));
        builder.environment().put("PATH", STUBS + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("ACCUSERVER_PORT", port);
        builder.environment().put("ACCUSERVER_SERVICE", service);
        Process process = builder.start();
        started.add(process);
        return process;
    }

    void awaitListening(int port) throws Exception
    {
        for( int i = 0; ; i++ )
        {
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                return;
            }
            catch (IOException ex)
            {
                if( i == 100 )
                {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The "pid action" lines of AccuServer.log, in the order served. */
    List<String> served() throws IOException
    {
        Path log = run.resolve("AccuServer.log");
        return !Files.exists(log) ? List.of()
                : Files.readAllLines(log).stream().filter(line -> line.matches("\\d+ \\w+")).collect(Collectors.toList());
    }
}
