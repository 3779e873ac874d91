/*
 * Starts the Spring Boot context, then reads one integer per line from the text source named by
 * the input.url system property. For each number it calls a Fibonacci service on local port 9292
 * and then a factorial service on port 9291, timing each call. Each call becomes a CSV row, and
 * one shared counter gives both rows of a number the same request id. When the input ends, both
 * logs are printed and the process exits.
 */
package com.dalvenex.client.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ClientApplication {

	public static void main(String[] args) {
		SpringApplication.run(ClientApplication.class, args);
		// Runs only after SpringApplication.run returns, so the context is already started before
		// any request goes out.
		calFiboAndFact();
	}

	/**
	 * calculate the fibonacci numbers and the factorial for each input number,
	 * one request after the other, and print the timing logs
	 */
	public static void calFiboAndFact() {
		try {
			URL url = new URL(System.getProperty("input.url", "https://raw.githubusercontent.com/sample-user/sampleBootJar/master/input.txt"));
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String line;
			StringBuilder fiboStringBuilder = new StringBuilder();
			fiboStringBuilder.append("RequestId,TimeTaken,Number,Result\n");
			StringBuilder factStringBuilder = new StringBuilder();
			factStringBuilder.append("RequestId,TimeTaken,Number,Result\n");
			int requestId = 1;
			// Each line must parse as an int; otherwise the outer catch ends the loop and neither
			// log is printed.
			while ((line = in.readLine()) != null) {
				String fiboUrl = "http://localhost:9292/fibo?n=%s";
				String factUrl = "http://localhost:9291/fact?n=%s";
				DecimalFormat df2 = new DecimalFormat("#.##");
				// The timed span also covers formatting the URL, not only the HTTP round trip.
				long startOfOperation = System.nanoTime();
				fiboUrl = String.format(fiboUrl, Integer.parseInt(line));
				
				final String fibo = callFibo(fiboUrl);
				long endOfOperation = System.nanoTime();
				// Nanoseconds are turned into milliseconds, e.g. 12,345,678 ns gives 12.345678,
				// which "#.##" prints as 12.35.
				double timeTaken = (double) (endOfOperation - startOfOperation) / 1000000;
				// Commas in the result are turned into spaces so it stays one CSV field, e.g.
				// "0,1,1" becomes "[0 1 1]".
				String fiboResult = fibo.replaceAll(",", " ");
				fiboResult = "[" + fiboResult + "]";
				fiboStringBuilder.append(requestId + "," + df2.format(timeTaken) + "," + line + "," + fiboResult + "\n");
				
				startOfOperation = System.nanoTime();
				factUrl = String.format(factUrl, Integer.parseInt(line));
				final String fact = callFact(factUrl);
				endOfOperation = System.nanoTime();
				timeTaken = (double) (endOfOperation - startOfOperation) / 1000000;
				factStringBuilder
						.append(requestId + "," + df2.format(timeTaken) + "," + line + "," + fact + "\n");

				requestId++;
			}
			System.out.println("--------------- Fibonacci log start -------------");
			System.out.println(fiboStringBuilder.toString());
			System.out.println("---------------- Fibonacci log end --------------");
			System.out.println("--------------- Factorial log start -------------");
			System.out.println(factStringBuilder.toString());
			System.out.println("---------------- Factorial log end --------------");
			in.close();
			System.exit(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * HTTP calls
	 */
	private static String callFibo(String url) {
		String result = null;
		HttpGet httpRequest = new HttpGet(url);
		CloseableHttpClient httpClient = HttpClients.createDefault();

		try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				result = EntityUtils.toString(httpEntity);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Drops the body's first and last characters, e.g. "[0,1,1]" becomes "0,1,1".
		return result.substring(1, result.length() - 1);
	}
	
	private static String callFact(String url) {
		// Starts empty, so a response with no entity or a failed call gives "" after the stack
		// trace is printed.
		String result = "";
		HttpGet httpRequest = new HttpGet(url);
		CloseableHttpClient httpClient = HttpClients.createDefault();

		try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				result = EntityUtils.toString(httpEntity);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
