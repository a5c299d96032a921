/*
 * Tests Main's static helpers for PHP detection and query parsing, plus a full start from the
 * default configuration. It also provides pedir, the raw HTTP client that FileHandlerTest shares.
 */
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MainTest {

    //Faz um pedido GET cru (o caminho vai como está) e devolve {linha de status, corpo}
    static String[] pedir(int porta, String caminho) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", porta)) {
            // Sets a 20000 ms read timeout, so a stalled server fails the test with an exception
            // instead of hanging it.
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            // HTTP/1.0 without keep-alive makes the server close the connection after replying,
            // which lets readAllBytes reach end of stream.
            out.write(("GET " + caminho + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            String resposta = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int fimCabecalho = resposta.indexOf("\r\n\r\n");
            // The status line runs up to the first CRLF; the body starts 4 characters after the
            // blank line that ends the headers.
            return new String[]{resposta.substring(0, resposta.indexOf("\r\n")), resposta.substring(fimCabecalho + 4)};
        }
    }

    @Test
    void iniciaComoOReadmeEServeARaiz() throws Exception {
        Main.main(new String[0]);
        // The port is read from the same configuration main used, so the request reaches the
        // server it just started.
        int porta = Integer.parseInt(Main.carregarConfiguracoes().getProperty("port"));

        String[] resposta = pedir(porta, "/");

        assertTrue(resposta[0].contains(" 200"), resposta[0]);
        assertTrue(resposta[1].startsWith("<!DOCTYPE html>"), resposta[1]);
    }

    @Test
    void detectaPHP() {
        assertTrue(Main.detectaPHP("pasta/pagina.php?x=1"));
        assertFalse(Main.detectaPHP("pasta/estilo.css"));
    }

    @Test
    void extrairParametros() {
        // "solto" has no "=", so it is dropped, and "%C3%A3" decodes to "ã".
        Map<String, String> parametros = Main.extrairParametros("http://127.0.0.1/p.php?nome=Jo%C3%A3o&idade=30&solto");
        assertEquals(Map.of("nome", "João", "idade", "30"), parametros);
        assertTrue(Main.extrairParametros("http://127.0.0.1/p.php").isEmpty());
    }

    @Test
    void tratarParametros() {
        // Expects each decoded pair as key=value followed by a space.
        assertEquals("nome=João ", Main.tratarParametros("p.php?nome=Jo%C3%A3o"));
    }
}
