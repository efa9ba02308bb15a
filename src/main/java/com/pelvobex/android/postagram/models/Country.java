/*
 * Holds one country entry's name, timing and rank as text; toString returns the name.
 */
package com.pelvobex.android.postagram.models;

public class Country {
	public String name;
	public String timing;
	public String rank;
	
	@Override
	public String toString() {
		return this.name;
	}
}
