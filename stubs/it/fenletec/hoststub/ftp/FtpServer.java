package it.fenletec.hoststub.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;

/**
 * Stand-in for the company's crash-report FTP server (the app's Dispositivo.crash_report_server),
 * which can't be had here: a plain FTP server on the loopback address that stores the files it is
 * sent in a folder. It takes the commands the app's FTP client sends (USER, PASS, TYPE, PWD, CWD,
 * CDUP, MKD, PASV, STOR, QUIT), one session at a time, and lets any account in. The app connects
 * on FTP's own port, 21 (FTPHelper), so that is the port to give it (which needs root).
 */
public class FtpServer {
    private final ServerSocket control;
    private final Path root;

    public FtpServer(Path root, int port) throws IOException {
        this.root = root;
        control = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "ftp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        control.close();
    }

    private void serve() {
        while (!control.isClosed()) {
            try (Socket session = control.accept()) {
                session(session);
            } catch (IOException e) {
                // closed, or the client went away: the next session starts anew
            }
        }
    }

    private void session(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();
        reply(out, "220 Stand-in FTP pronto");
        String cwd = "/";
        ServerSocket passive = null;
        for (String line; (line = in.readLine()) != null; ) {
            int space = line.indexOf(' ');
            String command = (space < 0 ? line : line.substring(0, space)).toUpperCase();
            String arg = space < 0 ? "" : line.substring(space + 1);
            String path = arg.startsWith("/") ? arg : cwd + (cwd.endsWith("/") ? "" : "/") + arg;
            Path file = root.resolve(path.substring(1));
            if (arg.contains("..") && Set.of("CWD", "MKD", "STOR").contains(command)) {
                reply(out, "550 Percorso non ammesso");
                continue;
            }
            switch (command) {
                case "USER":
                    reply(out, "331 Password richiesta");
                    break;
                case "PASS":
                    reply(out, "230 Accesso eseguito");
                    break;
                // The type is acknowledged but ignored: STOR stores the bytes exactly as received,
                // whereas under FTP's ASCII type (TYPE A) a server converts line endings.
                case "TYPE":
                    reply(out, "200 Tipo impostato");
                    break;
                case "PWD":
                    reply(out, "257 \"" + cwd + "\"");
                    break;
                case "CDUP":
                    cwd = cwd.lastIndexOf('/') <= 0 ? "/" : cwd.substring(0, cwd.lastIndexOf('/'));
                    reply(out, "250 Cartella cambiata");
                    break;
                case "CWD":
                    if (Files.isDirectory(file)) {
                        cwd = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
                        reply(out, "250 Cartella cambiata");
                    } else {
                        reply(out, "550 Cartella inesistente");
                    }
                    break;
                case "MKD":
                    Files.createDirectories(file);
                    reply(out, "257 \"" + path + "\" creata");
                    break;
                case "PASV":
                    passive = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    int port = passive.getLocalPort();
                    reply(out, "227 Entering Passive Mode (127,0,0,1," + (port >> 8) + "," + (port & 255) + ")");
                    break;
                case "STOR":
                    if (passive == null) {
                        reply(out, "425 Usare PASV");
                        break;
                    }
                    reply(out, "150 Invio dati");
                    try (ServerSocket listening = passive; Socket data = listening.accept(); InputStream bytes = data.getInputStream()) {
                        Files.copy(bytes, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                    passive = null;
                    reply(out, "226 File ricevuto");
                    break;
                case "QUIT":
                    reply(out, "221 Arrivederci");
                    return;
                default:
                    reply(out, "502 Comando non gestito");
            }
        }
    }

    private static void reply(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
