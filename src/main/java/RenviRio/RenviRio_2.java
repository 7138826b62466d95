/*
 * Restarts a local server with a small Swing window that reports progress. `initialize` pings the
 * server through `ServerSocketConnector` and picks a stop method. If `sc query` shows the Windows
 * service present and not stopped, it runs `net stop`; otherwise it sends a shutdown request. It
 * then pings up to ten times until the server stops answering, restarts it the same way (service
 * or executable), and pings once more before exiting. `initComponents` fills the static `content`,
 * `progressBar` and `border` fields, which `updateProgressBar` and `showErrorMessage` read, so the
 * window must be built first.
 */
package RenviRio;

import ServerConnector.ServerSocketConnector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class RenviRio_2
{
    static String serverAddress = "localhost";
    /**
     * Kept as text and parsed by `Integer.parseInt` in the connector's constructor, so a
     * non-numeric port argument throws `NumberFormatException` there.
     */
    static String serverPort = "10000";
    /**
     * Shared UI objects set in `initComponents`; `updateProgressBar` and `showErrorMessage` would
     * throw `NullPointerException` if called before it.
     */
    static Container content = null;
    static JProgressBar progressBar = null;
    static TitledBorder border = null;
    JFrame frame = new JFrame();

    public RenviRio_2()
    {
        // The window is built and shown before the icon and title are set on it.
        initComponents();
        Image image = readImageFromJar("AccuPOS.png");
        frame.setIconImage(image);
        frame.setTitle("AccuServer Restarter - Version " + getVersion());
    }

    public static void main(String[] args)
    {

        // Only exactly one argument overrides the port; none, or two or more, keep the default
        // port and `localhost`.
        if( args != null && args.length == 1 )
        {
            serverPort = args[0];
        }
        RenviRio_2 serverRestarter = new RenviRio_2();
        // The whole restart sequence, including its sleeps, runs on the main thread while the
        // window is already visible.
        serverRestarter.initialize();
    }

    public void initComponents()
    {
        frame = new JFrame();
        frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        frame.setSize(460, 120);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        content = frame.getContentPane();
        // With a null layout the bar is placed by `setBounds`, and the `BorderLayout.NORTH`
        // constraint passed to `add` below has no effect.
        content.setLayout(null);

        // Set before the `JProgressBar` is created, so the bar's UI picks up these colours when it
        // is installed.
        UIManager.put("ProgressBar.foreground", Color.BLUE);
        UIManager.put("ProgressBar.selectionForeground", Color.YELLOW);

        progressBar = new JProgressBar();
        progressBar.setBounds(20, 15, 400, 45);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        // Starts with an empty title; every later status or error message is written into this
        // border's title.
        border = BorderFactory.createTitledBorder("");
        progressBar.setBorder(border);

        content.add(progressBar, BorderLayout.NORTH);
    }

    public void initialize()
    {
        updateProgressBar(10, "Shutting Down AccuServer . . .", 0);

        ServerSocketConnector serverConnector = new ServerSocketConnector(this, serverAddress, serverPort);
        if( serverConnector == null )
        {
            showErrorMessage("AccuServer Connection FAILED, check that AccuServer is running");
            return;
        }

        // Starts empty so contains() below still works if pingServer throws; a thrown ping, like a
        // null reply (read failure or timeout), counts as a failed connection.
        String reply = "";
        try
        {
            // `pingServer` returns `ConnectError` when no socket opens, and an `<Error>` wrapper
            // for other failures; neither contains OK, so both fail the test below.
            reply = serverConnector.pingServer();
        }
        catch (Exception ex)
        {
        }

        if( reply == null || !reply.contains("OK") )
        {
            this.showErrorMessage("AccuServer Connnnnection FAILED, check that AccuServer is running");
            return;
        }

        // Returns true unless `sc` output marks the service missing or stopped, and also true if
        // running `sc` throws.
        boolean isService = queryAccuServerService();
        if( isService == true )
        {
            stopAccuServerService();
        }
        else
        {
            if( serverConnector != null )
            {
                // A null reply (connection reset or no reply in 5 s) can be the server going
                // down, so the wait below decides.
                String shutdownServerReply = serverConnector.shutdownServer();
                // A non-null reply without OK ends the run here, while a null reply goes on to the
                // wait loop.
                if( shutdownServerReply != null && !shutdownServerReply.contains("OK") )
                {
                    serverConnector = null;
                    this.showErrorMessage("AccuServer Connection FAILED, check that AccuServer is running");
                    return;
                }
            }
        }

        // At most ten pings; each can block up to its 1000 ms read timeout plus the 200 ms sleep,
        // so the wait is bounded at roughly 12 seconds before the restart goes ahead anyway.
        boolean shutDownInProgress = true;
        int retries = 10;
        while( shutDownInProgress && retries > 0 )
        {
            retries--;

            String shutDownreply = "";
            try
            {
                shutDownreply = serverConnector.pingServer();
            }
            catch (Exception ex)
            {
                //no shutdown reply, should ignore all error conditions < shutdown started, > exiting completely
                shutDownInProgress = false;
                retries = 0;
                shutDownreply = null;
            }

            // The wait ends on a null reply (read failure or timeout) or "ConnectError" (no socket
            // could be opened). Any other reply, such as OK from a server that is still stopping
            // or an <Error> wrapper, sleeps 200 ms and tries again.
            if( shutDownreply == null || shutDownreply.contains("ConnectError") )
            {
                shutDownInProgress = false;
                retries = 0;
            }
            else
            {
                //continue looking for shut down complete
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception ex)
                {
                }
            }
        }

        // Reached whether the loop ended on a null or `ConnectError` reply or simply ran out of
        // retries.
        updateProgressBar(50, "Restarting AccuServer . . .", 0);

        // The restart method mirrors the stop method chosen above.
        if( isService == true )
        {
            startAccuServerService();
        }
        else
        {
            startAccuServerExe();
        }

        //create a new connection
        serverConnector = new ServerSocketConnector(this, serverAddress, serverPort);
        if( serverConnector == null )
        {
            showErrorMessage("AccuServer Connection FAILED, check that AccuServer is running");
            return;
        }

        // One ping only; the executable path has already polled in `startAccuServerExe`, and the
        // service path relies on `net start` having returned.
        String restartReply = "";
        try
        {
            restartReply = serverConnector.pingServer();
        }
        catch (Exception ex)
        {
        }

        if( restartReply == null || !restartReply.contains("OK") )
        {
            this.showErrorMessage("AccuServer Connection FAILED, check that AccuServer is running");
            return;
        }

        // Pauses 2 s so the completion message is seen; failure paths return without `System.exit`
        // and leave the red error shown until the window is closed.
        updateProgressBar(100, "AccuServer Restart Complete . . .", 2);

        System.exit(0);
    }

    private String getVersion()
    {
        //Version shown in the window title
        return "1.0";
    }


    /**
     * Runs `sc query` through `cmd.exe` and scans every output line. A line containing
     * "OpenService FAILED" or "STOPPED" sets the result to false, for example a state line reading
     * STOPPED, and that leads `initialize` to the shutdown request. The result starts true, so no
     * matching line, or an exception, means it is treated as a running service.
     */
    private boolean queryAccuServerService()
    {
        boolean result = true;
        try
        {
            String[] findService = new String[]
            {
                "cmd.exe", "/c", "sc", "query","AccuServer-Service"
            };

            ProcessBuilder pb = new ProcessBuilder(findService);
            Process process = pb.start();

            String line = "";
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            // Reads standard output until the process closes it; the error stream is not read.
            while ((line = bufferedReader.readLine()) != null)
            {
                if( line.contains("OpenService FAILED") ||
                        line.contains("STOPPED") )
                {
                    result = false;
                }
            }
        }
        catch (Exception ex)
        {
            handleException(ex);
        }
        return result;
    }

    /**
     * Runs `net start` and waits for its exit code. The outcome is only printed, so success is
     * judged afterwards by `initialize`'s final ping.
     */
    private void startAccuServerService()
    {
        try
        {
            String[] startService = new String[]
            {
                "cmd.exe", "/c", "net", "start", "AccuServer-Service"
            };
            ProcessBuilder pb = new ProcessBuilder(startService);
            Process process = pb.start();
            int processResponse = process.waitFor();

            if( processResponse == 0 )
            {
                System.out.println("AccuServer Service Restarted");
            }
            else
            {
                System.out.println("Restart of AccuServer Service FAILED");
            }
        }
        catch (Exception ex)
        {
            handleException(ex);
        }
    }

    /**
     * Runs `net stop` without `waitFor`. Reading standard output to its end still blocks until the
     * command closes that stream, and each line is echoed to the console.
     */
    private void stopAccuServerService()
    {
        try
        {
            String[] stopService = new String[]
            {
                "cmd.exe", "/c", "net", "stop", "AccuServer-Service"
            };

            ProcessBuilder pb = new ProcessBuilder(stopService);
            Process process = pb.start();

            String line = "";
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            while ((line = bufferedReader.readLine()) != null)
            {
                System.out.println(line);
            }
        }
        catch (Exception ex)
        {
            handleException(ex);
        }
    }

    /**
     * Starts `AccuServer.exe` from the working directory, quoted so a path with spaces stays one
     * token, without waiting for it to exit. It then polls with a new connector each round, up to
     * ten times. A refused connection yields `ConnectError` after a 100 ms pause in
     * `getConnection`, then 200 ms more here, so about 300 ms or more per round.
     */
    private void startAccuServerExe()
    {
        try
        {
            String accuServerExe = "\"" + System.getProperty("user.dir") + System.getProperty("file.separator") + "AccuServer.exe\"";
            String[] commands =
            {
                "cmd.exe", "/c", accuServerExe
            };
            ProcessBuilder builder = new ProcessBuilder(commands);
            builder.start();
        }
        catch (Exception ex)
        {
            handleException(ex);
        }

        //wait for some indicator it completed startup
        boolean startupInProgress = true;
        int retries = 10;
        while( startupInProgress && retries > 0 )
        {
            retries--;

            String restartReply = "";
            try
            {
                ServerSocketConnector serverConnector = new ServerSocketConnector(this, serverAddress, serverPort);
                restartReply = serverConnector.pingServer();
            }
            catch (Exception ex)
            {
            }

            // OK means the server answers again; a null reply also ends the wait, while
            // `ConnectError` or an `<Error>` reply means it is not listening yet.
            if( restartReply == null || restartReply.contains("OK") )
            {
                startupInProgress = false;
                retries = 0;
            }
            else
            {
                //continue looking for restart complete on port
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Sets percentage and message, repaints, then sleeps `progressPause` seconds on the calling
     * thread; 0 gives no pause.
     */
    private void updateProgressBar(int progressPct, String progressMsg, int progressPause)
    {
        progressBar.setValue(progressPct);
        progressBar.setStringPainted(true);
        border.setTitle(progressMsg);
        content.repaint();
        try
        {
            Thread.sleep(progressPause * 1000);
        }
        catch (InterruptedException ex)
        {
        }
    }

    /**
     * Fills the bar, turns it red and hides the percentage text so only the message in the border
     * title is read; it does not exit.
     */
    private void showErrorMessage(String errorMessage)
    {
        progressBar.setValue(100);
        progressBar.setForeground(Color.red);
        progressBar.setStringPainted(false);
        border.setTitle(errorMessage);
        content.repaint();
    }

    /**
     * Logs only the exception message to standard output; an exception without a message prints
     * "null".
     */
    public void handleException(Exception ex)
    {
        String message = ex.getMessage();
        System.out.println("Exception : " + message);
    }

    private Image readImageFromJar(String imageName)
    {
        Image image = null;
        try
        {
            // The icon is read from RenviRio.jar in the working directory, not from the
            // classpath. If it is missing, the exception is logged and null is returned.
            String jarFileName = System.getProperty("user.dir") + System.getProperty("file.separator") + "RenviRio.jar";
            JarFile jarFile = new JarFile(jarFileName);
            // The entry path is the package folder inside the jar; a missing entry makes
            // `getInputStream` fail, which the catch below handles.
            JarEntry entry = jarFile.getJarEntry("RenviRio/" + imageName);
            InputStream input = jarFile.getInputStream(entry);
            image = ImageIO.read(input);
            jarFile.close();
        }
        catch (Exception e)
        {
            handleException(e);
        }
        return image;
    }
}
