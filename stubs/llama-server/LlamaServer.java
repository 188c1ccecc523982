/*
 * Stand-in for the llama-server native binary (a llama.cpp build for the phone): reads -m, --host
 * and --port, refuses a missing model file with a message and exit code 1, logs to standard
 * output, and listens on that host and port until it is killed, answering each HTTP request with
 * a small JSON status. It runs no model. Started as `java LlamaServer.java ARGS`.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LlamaServer {
    public static void main(String[] args) throws Exception {
        String model = null;
        String host = "127.0.0.1";
        int port = 8080;
        for (int i = 0; i + 1 < args.length; i++) {
            switch (args[i]) {
                case "-m": model = args[++i]; break;
                case "--host": host = args[++i]; break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                default: break;
            }
        }
        if (model == null || !new File(model).isFile()) {
            System.out.println("error: failed to load model '" + model + "': no such file");
            System.exit(1);
        }
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host))) {
            System.out.println("model " + model + " (" + new File(model).length() + " bytes)");
            System.out.println("server is listening on http://" + host + ":" + port);
            System.out.flush();
            while (true) {
                try (Socket client = server.accept()) {
                    String request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    if (request == null) {
                        continue;
                    }
                    System.out.println("request: " + request);
                    System.out.flush();
                    byte[] body = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
                    OutputStream output = client.getOutputStream();
                    output.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    output.write(body);
                } catch (Exception e) {
                    System.out.println("connection: " + e);
                }
            }
        }
    }
}
