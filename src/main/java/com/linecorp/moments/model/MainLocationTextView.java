/*
 * A TextView that also carries a place id and a name; these fields are separate from the shown
 * text and change only through their own setters.
 */
package com.linecorp.moments.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MainLocationTextView extends TextView {
	private String fPlaceId;
	private String fName;
	
	/**
	 * Only the (Context, AttributeSet) constructor exists, which is the one layout inflation
	 * calls.
	 */
	public MainLocationTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public String getPlaceId() {
	    return this.fPlaceId;
	}
	
	public void setPlaceId(String placeId) {
	    this.fPlaceId = placeId;
	}
	
	public String getName() {
        return this.fName;
    }
    
    public void setName(String name) {
        this.fName = name;
    }
	
}
