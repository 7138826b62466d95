package RenviRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
