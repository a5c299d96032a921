import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main {
    //Pega o caminho da pasta atual
    static String rootFolder = System.getProperty("user.dir");
    //Caminho da pasta www (local onde fica os sites)
    static String myWWW = rootFolder+File.separator+"www";
    public static Properties carregarConfiguracoes() throws IOException {
        Properties prop = new Properties();
        FileInputStream arquivo = new FileInputStream("settings.ini");
        prop.load(arquivo);
        arquivo.close();
        return prop;
    }


    public static void main(String[] args) throws IOException {

        int port = 80;
        String ipAddress = "127.0.0.1";

        //Pegando as configurações do servidor configurado no arquivo
        try {
            Properties configuracoes = carregarConfiguracoes();
            String settings_ip = configuracoes.getProperty("ip", ipAddress);
            int settings_port = Integer.parseInt(configuracoes.getProperty("port"));
            port = settings_port;
            ipAddress = settings_ip;

        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            System.out.println("Erro: O arquivo de configurações não foi encontrado!, usando configurações padrão.");
        }

        InetSocketAddress address = new InetSocketAddress(ipAddress, port);
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", new FileHandler("www"));
        server.setExecutor(null);
        server.start();

        String arteAscii = "    ___   __  __                            _       __     __   _____                          \n" +
                "   /   | / /_/ /_  ___  _________  _____   | |     / /__  / /_ / ___/___  ______   _____  _____\n" +
                "  / /| |/ __/ __ \\/ _ \\/ ___/ __ \\/ ___/   | | /| / / _ \\/ __ \\\\__ \\/ _ \\/ ___/ | / / _ \\/ ___/\n" +
                " / ___ / /_/ / / /  __/ /  / /_/ (__  )    | |/ |/ /  __/ /_/ /__/ /  __/ /   | |/ /  __/ /    \n" +
                "/_/  |_\\__/_/ /_/\\___/_/   \\____/____/     |__/|__/\\___/_.___/____/\\___/_/    |___/\\___/_/     \n";

        System.out.println(arteAscii);


        System.out.println("Servidor web iniciado em "+ipAddress+":"+port);

        System.out.println("O caminho da pasta www é: "+myWWW);

    }

    static class FileHandler implements  HttpHandler{
        private final String root;

        public FileHandler(String root) {
            this.root = root;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {

            String requestURI  = exchange.getRequestURI().toString();
            InetSocketAddress remoteAddress = exchange.getRemoteAddress();

            // Obtém o endereço IP do cliente a partir do objeto SocketAddress
            String ipCliente = remoteAddress.getAddress().getHostAddress();

            //Mostra na tela o IP da requisição e o que foi requisitado
            System.out.println(ipCliente + " solicitou: " + requestURI);

            //Caminho relativo
            String rel = exchange.getRequestURI().getPath();

            //Remove o '/' do início
            requestURI = requestURI.substring(1);

            //O caminho sem o '/' do início e sem os parâmetros depois do '?', já decodificado (ex: %20 vira espaço)
            String linkCortado = rel.substring(1);

            Path pastaWWW = Paths.get(myWWW).toAbsolutePath().normalize();
            Path filePath = Paths.get(myWWW+File.separator+linkCortado).toAbsolutePath().normalize();

            //O arquivo pedido precisa estar dentro da pasta www
            boolean dentroDoWWW = filePath.startsWith(pastaWWW);


            if(  dentroDoWWW && Files.exists(filePath) && !Files.isDirectory(filePath)  && detectaPHP(linkCortado) || linkCortado.isEmpty()){

                //Texto final enviado pro cliente
                String interpretado = "";

                //Check se exite um index.php
                if (linkCortado.isEmpty()){

                    Path localPath = Paths.get(myWWW+File.separator+"index.php");
                    if(  Files.exists(localPath) && !Files.isDirectory(localPath)  ){
                        linkCortado = "index.php";
                    }else{
                        linkCortado = "index.html";
                    }

                }

                interpretado="<!DOCTYPE html>"+ // HMTML
                        "<html><head>"+
                        "<meta charset=\"UTF-8\">"+
                        "</head>"+ Main.converter(myWWW+File.separator+linkCortado, requestURI) +
                        "</html>";

                byte[] bytesInterpretado = interpretado.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytesInterpretado.length);

                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytesInterpretado);
                }


            }else{

                if( dentroDoWWW && Files.exists(filePath) && !Files.isDirectory(filePath)  ){

                    byte[] fileData = Files.readAllBytes(filePath);

                    exchange.sendResponseHeaders(200, fileData.length);

                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(fileData);
                    }

                }else{

                    String response = "Arquivo não encontrado";
                    byte[] responseBytes = response.getBytes();

                    exchange.sendResponseHeaders(404, responseBytes.length);

                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(responseBytes);
                    }
                }
            }
        }
    }

    //Detecta se o link aponta para um arquivo php
    //Não é 100% efetivo, pois só verifica se o link contém '.php'
    public static boolean detectaPHP(String link) {
        // Expressão regular para encontrar a extensão .php
        String regex = "\\.php"; // escapa os caracteres especiais
        // \\.php = .php

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(link);

        if (matcher.find()) {
            return true;
        } else {
            return false;
        }

    }

    public static String tratarParametros(String uri){

        String link = "http://127.0.0.1/"+uri;
        Map<String, String> parametros = extrairParametros(link);

        // Agora, construímos a string desejada
        StringBuilder cmdString = new StringBuilder();
        for (Map.Entry<String, String> entry : parametros.entrySet()) {
            cmdString.append(entry.getKey()).append("=").append(entry.getValue()).append(" ");
        }

        return cmdString.toString();

    }

    //Função para converter o PHP
    public static String converter(String caminhoArquivo, String uri){

        StringBuilder result = new StringBuilder();
            try {

                //Comando pra rodar, cada parte como um argumento separado
                List<String> comando = new ArrayList<>();
                comando.add(Main.rootFolder+File.separator+"php8.2.10"+File.separator+"php-cgi");
                comando.add("-q");
                comando.add(caminhoArquivo);

                //Cada parâmetro da url vira um argumento "chave=valor"
                for (Map.Entry<String, String> entry : extrairParametros("http://127.0.0.1/"+uri).entrySet()) {
                    comando.add(entry.getKey()+"="+entry.getValue());
                }

                // Executar o comando (os erros do php vão pra tela do servidor)
                Process process = new ProcessBuilder(comando).redirectError(ProcessBuilder.Redirect.INHERIT).start();

                // Obter a saída do processo
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                String line;

                // Ler a saída do processo
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }

                reader.close();

            } catch (IOException e) {
                System.out.println("Erro no php");
            }

        return result.toString();
    }

    //Funcão pra extrair os parâmetros passados, ex: index.php?user=usuario&senha=123 -> {user=usuario, senha=123}
    public static Map<String, String> extrairParametros(String url) {
        Map<String, String> parametros = new HashMap<>();
        try {
            URL urlObj = new URL(url);
            String query = urlObj.getQuery();

            if (query != null) {
                String[] pares = query.split("&");
                for (String par : pares) {
                    String[] chaveValor = par.split("=", 2);
                    if (chaveValor.length == 2) {
                        String chave = URLDecoder.decode(chaveValor[0], "UTF-8");
                        String valor = URLDecoder.decode(chaveValor[1], "UTF-8");
                        parametros.put(chave, valor);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parametros;
    }

    //Função pra checar se um arquivo existe no computador
    public static boolean oArquivoExiste(String caminho) {
        // Crie um objeto File com o caminho do arquivo
        File arquivo = new File(caminho);

        // Verifique se o arquivo existe
        if (arquivo.exists()) {
            return true;
        } else {
            return false;
        }
    }

}
