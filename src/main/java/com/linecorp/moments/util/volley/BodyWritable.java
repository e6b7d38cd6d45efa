package com.linecorp.moments.util.volley;

import java.io.OutputStream;

/**
 * Lets a request stream its own body; getFixedLength must equal the number of bytes writeBody
 * writes.
 */
public interface BodyWritable {
	/**
	 * Write a request body to the given output stream.
	 * @param out the output stream for output request
	 */
	void writeBody(OutputStream out);

	/**
	 * Get the total length of the body in this request.
	 * @return the content length
     */

	int getFixedLength();

}
