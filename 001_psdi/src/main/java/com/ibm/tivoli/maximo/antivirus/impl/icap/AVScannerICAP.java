/*
 * Buffers the whole input in memory, then opens one socket per scan and writes a RESPMOD request
 * that wraps the document as the chunked body of a fixed HTTP 200 response. It reads back only the
 * status line and headers. readResponse turns these into a GenericClientResponse, and the private
 * ICAPResult answers every question from that on demand. I/O failures become AVScannerException
 * during scan, while malformed infection or violation headers raise ParsingException only when
 * those details are asked for.
 */
package com.ibm.tivoli.maximo.antivirus.impl.icap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.tivoli.maximo.antivirus.exceptions.AVScannerException;
import com.ibm.tivoli.maximo.antivirus.exceptions.ConfigException;
import com.ibm.tivoli.maximo.antivirus.exceptions.ParsingException;
import com.ibm.tivoli.maximo.antivirus.impl.icap.net.GenericClientResponse;
import com.ibm.tivoli.maximo.antivirus.interfaces.AVScanner;
import com.ibm.tivoli.maximo.antivirus.interfaces.AVScannerResult;
import com.ibm.tivoli.maximo.antivirus.interfaces.Infection;
import com.ibm.tivoli.maximo.antivirus.interfaces.Violation;

/**
 * Scans a document with an ICAP server (RFC 3507): the document goes as the body of a RESPMOD
 * request to icap://host:port/avscan. "204 No Content" means clean; a 2xx answer carrying
 * X-Infection-Found or X-Violations-Found means infected; 403 means the server may not scan.
 */
public class AVScannerICAP implements AVScanner {

	private String host;
	private int port;

	public AVScannerICAP(String host, int port) throws ConfigException {
		// A blank host or a port of 0 or less fails at construction, so scan always has a target;
		// the host is kept trimmed.
		if (host == null || host.trim().length() == 0 || port <= 0) {
			throw new ConfigException("ICAP server host and port are required");
		}
		this.host = host.trim();
		this.port = port;
	}

	public AVScannerResult scan(InputStream in) throws AVScannerException {
		try {
			ByteArrayOutputStream doc = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// The document is buffered up to end of stream because its full size is needed for the
			// chunk size line.
			for (int n; (n = in.read(buf)) > 0;) {
				doc.write(buf, 0, n);
			}
			// This header is 19 characters ("HTTP/1.1 200 OK" is 15, plus two CRLF pairs), so
			// Encapsulated says res-body=19.
			String resHdr = "HTTP/1.1 200 OK\r\n\r\n";
			StringBuilder req = new StringBuilder();
			req.append("RESPMOD icap://").append(host).append(':').append(port).append("/avscan ICAP/1.0\r\n");
			req.append("Host: ").append(host).append("\r\n");
			// This lets the server answer 204 without echoing the body back.
			req.append("Allow: 204\r\n");
			req.append("Encapsulated: res-hdr=0, res-body=").append(resHdr.length()).append("\r\n\r\n");
			req.append(resHdr);
			Socket socket = new Socket(host, port);
			try {
				OutputStream out = socket.getOutputStream();
				out.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
				// The body goes as one chunk with a hex size line: 1000 bytes gives "3e8". An
				// empty document skips straight to the terminating zero chunk.
				if (doc.size() > 0) {
					out.write((Integer.toHexString(doc.size()) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(doc.toByteArray());
					out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
				}
				// The zero-length chunk ends the body; without it the server would keep waiting
				// for more data.
				out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				// Only the answer's headers are read before finally closes the socket, and any
				// body the server sends is left unread.
				return new ICAPResult(readResponse(socket.getInputStream()));
			} finally {
				socket.close();
			}
		} catch (IOException e) {
			throw new AVScannerException("ICAP scan failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads the status line and headers (folded lines joined with "\n") of the answer.
	 */
	private static GenericClientResponse readResponse(InputStream in) throws IOException, AVScannerException {
		List<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		// Each byte is taken as one ISO-8859-1 character. Reading stops at the first empty line,
		// which ends the header block, or at end of stream.
		for (int c; (c = in.read()) != -1;) {
			if (c == '\n') {
				String l = line.toString();
				line.setLength(0);
				// Dropping a trailing CR lets both CRLF and bare LF line endings work.
				if (l.endsWith("\r")) {
					l = l.substring(0, l.length() - 1);
				}
				if (l.length() == 0) {
					break;
				}
				lines.add(l);
			} else {
				line.append((char) c);
			}
		}
		if (lines.isEmpty() || !lines.get(0).startsWith("ICAP/")) {
			throw new AVScannerException("Not an ICAP answer");
		}
		// "ICAP/1.0 204 No Content" splits so that status[1] is "204".
		String[] status = lines.get(0).split(" ");
		Map<String, String> headers = new HashMap<String, String>();
		String last = null;
		for (String l : lines.subList(1, lines.size())) {
			// A line starting with a space or tab continues the previous header and is appended
			// after a newline. Lines with no colon, or with a colon first, are skipped.
			if ((l.startsWith(" ") || l.startsWith("\t")) && last != null) {
				headers.put(last, headers.get(last) + "\n" + l.trim());
			} else if (l.indexOf(':') > 0) {
				// Names are lower-cased to match getHeader's lookup. A repeated header keeps only
				// its last value.
				last = l.substring(0, l.indexOf(':')).trim().toLowerCase();
				headers.put(last, l.substring(l.indexOf(':') + 1).trim());
			}
		}
		return new GenericClientResponse(Integer.parseInt(status[1]), headers);
	}

	private static class ICAPResult implements AVScannerResult {

		private GenericClientResponse response;

		ICAPResult(GenericClientResponse response) {
			this.response = response;
		}

		public GenericClientResponse.STATUS_CODES getServerStatus() {
			int code = response.getCode();
			// 403 counts as SUCCEED so that getStatus can report NO_LICENSE; for example, 204
			// gives SUCCEED and 500 gives FAILED.
			return (code >= 200 && code < 300) || code == 403 ? GenericClientResponse.STATUS_CODES.SUCCEED : GenericClientResponse.STATUS_CODES.FAILED;
		}

		public STATUS getStatus() {
			// 403 is checked before the infection headers. Any other code without those headers
			// reads as OK, so only getServerStatus tells a failed answer from a clean one.
			if (response.getCode() == 403) {
				return STATUS.NO_LICENSE;
			}
			if (response.getHeader("x-infection-found") != null || response.getHeader("x-violations-found") != null) {
				return STATUS.INFECTED;
			}
			return STATUS.OK;
		}

		/**
		 * X-Violations-Found: the count, then four lines a violation (file name, threat, id,
		 * disposition).
		 */
		public List<Violation> getViolationsFound() throws ParsingException {
			String value = response.getHeader("x-violations-found");
			if (value == null) {
				return null;
			}
			String[] lines = value.split("\n");
			List<Violation> violations = new ArrayList<Violation>();
			try {
				int count = Integer.parseInt(lines[0].trim());
				for (int i = 0; i < count; i++) {
					final String threat = lines[1 + i * 4 + 1].trim();
					violations.add(new Violation() {
						public String getViolationType() {
							return threat;
						}
					});
				}
			} catch (RuntimeException e) {
				// A bad count or too few lines surfaces here with the raw header attached.
				throw new ParsingException("Bad X-Violations-Found: " + value, e);
			}
			return violations;
		}

		/**
		 * X-Infection-Found: "Type=0; Resolution=2; Threat=name;".
		 */
		public Infection getInfectionFound() throws ParsingException {
			String value = response.getHeader("x-infection-found");
			if (value == null) {
				return null;
			}
			// Each part is split at its first "=" and the key "Threat" matches in any case, so "
			// threat = X ;" gives "X".
			for (String part : value.split(";")) {
				String[] kv = part.split("=", 2);
				if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("Threat")) {
					final String threat = kv[1].trim();
					return new Infection() {
						public String getThreat() {
							return threat;
						}
					};
				}
			}
			// A present header without a Threat part is an error; null is returned only when the
			// header is absent.
			throw new ParsingException("No threat in X-Infection-Found: " + value);
		}
	}
}
