/*
 * Serializable place with public fields: id, name, address, two doubles x and y, and a count.
 */
package com.linecorp.moments.model;

import java.io.Serializable;

public class Place implements Serializable{
	public String id;
	public String name;
	public String address;
	public double x;
	public double y;
	public int count;
}
