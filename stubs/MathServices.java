// Stand-in for the two services the client calls, which are other programs: Fibonacci on port 9292
// (GET /fibo?n=N answers the first N Fibonacci numbers as a JSON array) and Factorial on port 9291
// (GET /fact?n=N answers N!). JDK only; start it with `java stubs/MathServices.java`.
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;
import java.util.function.IntFunction;

import com.sun.net.httpserver.HttpServer;

public class MathServices {

	public static void main(String[] args) throws Exception {
		serve(9292, "/fibo", n -> {
			StringJoiner numbers = new StringJoiner(",", "[", "]");
			BigInteger a = BigInteger.ZERO, b = BigInteger.ONE;
			for (int i = 0; i < n; i++) {
				numbers.add(a.toString());
				BigInteger next = a.add(b);
				a = b;
				b = next;
			}
			return numbers.toString();
		});
		serve(9291, "/fact", n -> {
			BigInteger fact = BigInteger.ONE;
			for (int i = 2; i <= n; i++) {
				fact = fact.multiply(BigInteger.valueOf(i));
			}
			return fact.toString();
		});
	}

	private static void serve(int port, String path, IntFunction<String> answer) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(path, exchange -> {
			String query = exchange.getRequestURI().getQuery();
			byte[] body = answer.apply(Integer.parseInt(query.substring(query.indexOf("n=") + 2))).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}
}
