/*
 * Colour table filter bound to the "filter/greeting.tbl" table.
 */
package com.elvivan.avf.filter;

public class AVFGreetingFilter extends AVFColorTableFilter {

    public AVFGreetingFilter() {
        super("filter/greeting.tbl");
    }
}
