package in2test.portable;

import in2test.util.In2testException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Minimal HTTP client for the rest services: posts a text body and returns the text answered.
 */
public class RestClient {
	private String contentType;

	public RestClient(String contentType) {
		this.contentType=contentType;
	}

	/**
	 * Posts the body (UTF-8) to the url and returns the response body; a failed connection or an
	 * HTTP status of 400 or more throws In2testException naming the url.
	 */
	public String doPost(String url, String body) {
		HttpResponse<String> response;
		try {
			HttpClient client=HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
					.connectTimeout(Duration.ofSeconds(10)).build();
			HttpRequest request=HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(120))
					.header("Content-Type", contentType+"; charset=UTF-8")
					.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
			response=client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (IOException | IllegalArgumentException e) {
			throw new In2testException("RestClient.doPost", "POST "+url+" failed: "+e.toString(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new In2testException("RestClient.doPost", "POST "+url+" interrupted", e);
		}
		if (response.statusCode()>=400) {
			String text=response.body();
			throw new In2testException("RestClient.doPost", "POST "+url+" answered HTTP "+response.statusCode()
					+": "+(text.length()>500 ? text.substring(0, 500) : text));
		}
		return response.body();
	}

}
