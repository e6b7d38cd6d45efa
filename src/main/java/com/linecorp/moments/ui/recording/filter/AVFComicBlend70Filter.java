/*
 * Passes a fixed 0.7 to the comic filter's constructor and changes nothing else.
 */
package com.linecorp.moments.ui.recording.filter;

import com.elvivan.avf.filter.AVFComicFilter;

public class AVFComicBlend70Filter extends AVFComicFilter {
    public AVFComicBlend70Filter() {
        super(0.7f);
    }
}
