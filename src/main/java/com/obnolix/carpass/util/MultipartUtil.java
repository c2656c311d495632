/*
 * Builds a multipart/form-data POST as a stream: the constructor opens the connection and its
 * output, each addFormField or addFilePart call writes one boundary-delimited part straight to the
 * wire, and finish writes the closing boundary, reads the status and collects the body. Calls must
 * follow that order, and finish must come last, because it closes the writer and thereby the
 * shared output stream. The writer carries header text while file bytes go to the raw stream
 * underneath, so the writer is flushed before every raw write to keep the bytes in order.
 */
package com.obnolix.carpass.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts a multipart/form-data request: the connection is opened by the constructor, the parts are
 * written as they are added, and finish() sends the request and returns the response lines.
 */
public class MultipartUtil {

	private static final String LINE_FEED = "\r\n";

	private final String boundary;
	private final String charset;
	private final HttpURLConnection httpConn;
	private final OutputStream outputStream;
	private final PrintWriter writer;

	public MultipartUtil(String requestURL, String charset) throws IOException {
		this.charset = charset;
		// The boundary is built from the current time in milliseconds, e.g. "===1700000000000===",
		// and is repeated in the Content-Type header and before every part.
		boundary = "===" + System.currentTimeMillis() + "===";

		httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Request method and headers must be set before getOutputStream, which connects; an
		// unreachable host therefore fails here as an IOException from the constructor.
		outputStream = httpConn.getOutputStream();
		// Autoflush on PrintWriter acts only on println, printf and format, not append, so each
		// method below flushes by hand.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}

	public void addFormField(String name, String value) {
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
		writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
		writer.append(LINE_FEED);
		writer.append(value).append(LINE_FEED);
		writer.flush();
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		String fileName = uploadFile.getName();
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
		writer.append("Content-Type: application/octet-stream").append(LINE_FEED);
		writer.append(LINE_FEED);
		// This flush pushes the part headers out before the file bytes go to the raw stream;
		// without it the bytes could reach the wire ahead of their headers.
		writer.flush();

		InputStream inputStream = new FileInputStream(uploadFile);
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, bytesRead);
		}
		outputStream.flush();
		inputStream.close();

		// The CRLF after the file bytes ends the part so the next "--boundary" begins on its own
		// line.
		writer.append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Ends the request and reads the response; a status other than 200 is an IOException.
	 */
	public List<String> finish() throws IOException {
		List<String> response = new ArrayList<String>();

		// The final delimiter is the boundary with a trailing "--"; closing the writer also closes
		// the output stream, which has to happen before the response code is read.
		writer.append("--" + boundary + "--").append(LINE_FEED);
		writer.close();

		int status = httpConn.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("Server returned non-OK status: " + status);
		}

		// The body is decoded with the same charset as the request, and each line is stored
		// without its terminator.
		BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
		String line;
		while ((line = reader.readLine()) != null) {
			response.add(line);
		}
		reader.close();
		httpConn.disconnect();

		return response;
	}
}
