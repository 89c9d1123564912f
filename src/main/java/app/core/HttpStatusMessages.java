/*
 * Maps HTTP status codes to short English descriptions for display, with 0 standing for no
 * internet connection. The table is filled once when the class loads and is only read afterwards.
 * Codes not in the table give null.
 */
package app.core;

import java.util.HashMap;

/** Lookup of descriptions for HTTP status codes. */
public abstract class HttpStatusMessages {
	/**
	 * Raw map keyed by autoboxed Integer; getMessage's int argument is boxed the same way, so
	 * lookups match.
	 */
	private static final HashMap messages=new HashMap();
	static{
		messages.put(0, "No Internet Connection");
		messages.put(200, "OK");
		messages.put(201, "Created");
		messages.put(202, "Accepted");
		messages.put(203, "Non-Authoritative Information");
		messages.put(204, "No Content");
		messages.put(205, "Reset Content");
		messages.put(206, "Partial Content");
		messages.put(300, "Multiple Choice");
		messages.put(301, "Moved Permanently");
		messages.put(302, "Found");
		messages.put(303, "See Other");
		messages.put(304, "Not Modified");
		messages.put(305, "Used Proxy");
		messages.put(307, "Temporary Redirect");
		messages.put(308, "Permanent Redirect");
		messages.put(400, "Bad Request");
		messages.put(401, "Unauthorized");
		messages.put(402, "Payment Required");
		messages.put(403, "Forbidden");
		messages.put(404, "Not Found");
		messages.put(405, "Method Not Allowed");
		messages.put(406, "Not Acceptable");
		messages.put(407, "Proxy Auth Required");
		messages.put(408, "Request Timeout");
		messages.put(409, "Conflict");
		messages.put(410, "Gone");
		messages.put(411, "Length Required");
		messages.put(412, "Precondition Failed");
		messages.put(413, "Payload too large");
		messages.put(414, "URI Too Long");
		messages.put(415, "Unsupported Media Type");
		messages.put(416, "Requested Range Not Satisfiable");
		messages.put(417, "Expectation Failed");
		messages.put(421, "Misdirected Request");
		messages.put(426, "Upgrade Required");
		messages.put(428, "Precondition Required");
		messages.put(429, "Too Many Requests");
		messages.put(431, "Request Header Fields Too Large");
		messages.put(500, "Internal Server Error");
		messages.put(501, "Not Implemented");
		messages.put(502, "Bad Gateway");
		messages.put(503, "Service Unavailable");
		messages.put(504, "Gateway Timeout");
		messages.put(505, "HTTP version not supported");
		messages.put(506, "Variant Also Negotiates");
		messages.put(507, "Insufficient Storage");
		messages.put(511, "Network Auth Required");
	}

	/**
	 * Returns null for any status not put in the static block, e.g. 418 or 510.
	 */
	public static String getMessage(int status){
		return (String)messages.get(status);
	}
}
