/*
 * Holds place, user and tag lists from a search; getList hands back one of them by fixed
 * precedence.
 */
package com.linecorp.moments.model;

import java.util.List;

public class SearchResult {
    private List<Place> places;
    private List<User> users;
    private List<Tag> tags;

    public List<Tag> getTagList() {
        return tags;
    }
    public List<User> getUserList() {
        return users;
    }
    public List<Place> getPlaceList() {
        return places;
    }
    /**
     * Returns the first non-null list in the order places, users, tags, even if empty: places = []
     * with users = [a] gives the empty places list; all three null gives null.
     */
    public List getList() {
        if( places != null ) {
            return places;
        } else if( users != null ) {
            return users;
        } else if( tags != null ) {
            return tags;
        } else {
            return null;
        }
    }
}
