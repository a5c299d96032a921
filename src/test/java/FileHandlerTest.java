/*
 * Tests Main.FileHandler end to end by mounting it on "/" of a JDK HttpServer bound to a free
 * loopback port, with Main.myWWW pointed at a fresh temporary "www" folder. Each test writes files
 * into that folder, sends raw GET requests through MainTest.pedir, and checks the status line and
 * body. Main.myWWW is static, so the value captured at construction is restored after every test.
 * Teardown kills child processes before stopping the server.
 */
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class FileHandlerTest {

    @TempDir
    Path pasta;
    Path www;
    HttpServer server;
    /**
     * Read when the test instance is built, before iniciar overwrites the static, so parar can put
     * back whatever value other tests expect.
     */
    String wwwOriginal = Main.myWWW;

    @BeforeEach
    void iniciar() throws Exception {
        www = Files.createDirectory(pasta.resolve("www"));
        Main.myWWW = www.toString();
        // Port 0 lets the system pick a free port, which pedir reads back through getAddress;
        // backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new Main.FileHandler("www"));
        server.start();
    }

    @AfterEach
    void parar() {
        //Um php-cgi travado prenderia o server.stop
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        // A delay of 0 closes the server without waiting for exchanges still in progress.
        server.stop(0);
        Main.myWWW = wwwOriginal;
    }

    String[] pedir(String caminho) throws Exception {
        return MainTest.pedir(server.getAddress().getPort(), caminho);
    }

    @Test
    void serveArquivoComSeusBytes() throws Exception {
        String css = "body { color: red; }\n";
        Files.writeString(www.resolve("s.css"), css);
        Files.writeString(www.resolve("olá mundo.css"), css);

        // The second path is the UTF-8 percent-encoding of "olá mundo.css", so the handler must
        // decode the path before looking up the file.
        for (String caminho : new String[]{"/s.css", "/ol%C3%A1%20mundo.css"}) {
            String[] resposta = pedir(caminho);
            assertTrue(resposta[0].contains(" 200"), caminho + ": " + resposta[0]);
            assertEquals(css, resposta[1], caminho);
        }
    }

    @Test
    void respondeNaoEncontrado() throws Exception {
        Files.createDirectory(www.resolve("sub"));
        // The file sits in the parent of www, so it can only be reached through the "/../" path
        // below.
        Files.writeString(pasta.resolve("segredo.txt"), "segredo");

        // Covers a missing file, a directory, and a path climbing out of www; all three must give
        // the same 404 body.
        for (String caminho : new String[]{"/nada.txt", "/sub", "/../segredo.txt"}) {
            String[] resposta = pedir(caminho);
            assertTrue(resposta[0].contains(" 404"), caminho + ": " + resposta[0]);
            assertEquals("Arquivo não encontrado", resposta[1], caminho);
        }
    }

    @Test
    void rodaPHPComOsParametros() throws Exception {
        // With a=2 and b=3 from the query, the script should print "Ola Ana soma=5".
        Files.writeString(www.resolve("p.php"), "<body><?php echo \"Ola \".$_GET['nome'].\" soma=\".($_GET['a']+$_GET['b']); ?></body>");

        String[] resposta = pedir("/p.php?nome=Ana&a=2&b=3");

        assertTrue(resposta[0].contains(" 200"), resposta[0]);
        assertTrue(resposta[1].startsWith("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head>"), resposta[1]);
        assertTrue(resposta[1].contains("<body>Ola Ana soma=5</body>"), resposta[1]);
        assertTrue(resposta[1].endsWith("</html>"), resposta[1]);
        // The CGI header block must be stripped, not passed into the page.
        assertFalse(resposta[1].contains("Content-type:"), resposta[1]);

        //Muitos avisos do php (saída de erro) não podem travar o servidor
        Files.writeString(www.resolve("avisos.php"), "<body><?php for ($i = 0; $i < 5000; $i++) { $x = $nada[$i]; } echo 'fim'; ?></body>");
        // If the handler stopped answering, this request would fail on the 20-second socket
        // timeout in pedir.
        resposta = pedir("/avisos.php");
        assertTrue(resposta[1].contains("<body>fim</body>"), resposta[1]);
    }

    @Test
    void raizMostraIndexPhpSenaoIndexHtml() throws Exception {
        Files.writeString(www.resolve("index.html"), "<body>pagina html</body>");
        Files.writeString(www.resolve("index.php"), "<body><?php echo 'pagina '.'php'; ?></body>");

        String[] resposta = pedir("/");
        assertTrue(resposta[1].contains("<body>pagina php</body>"), resposta[1]);
        assertFalse(resposta[1].contains("Content-type:"), resposta[1]);

        // With index.php gone, "/" must fall back to index.html.
        Files.delete(www.resolve("index.php"));
        resposta = pedir("/");
        assertTrue(resposta[1].contains("<body>pagina html</body>"), resposta[1]);
        assertFalse(resposta[1].contains("Content-type:"), resposta[1]);
    }
}
