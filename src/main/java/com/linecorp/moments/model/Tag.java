/*
 * Serializable tag record with public code, name and count; code is boxed and may be null.
 */
package com.linecorp.moments.model;

import java.io.Serializable;

public class Tag implements Serializable {
	public Long code;
	public String name;
	public int count;
}
