package com.naver.maroon.feature.sort;

import java.io.Serializable;
import java.util.List;

/**
 * An ORDER BY: the keys in priority order.
 */
public class Sort implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<OrderBy> fOrders;

    public Sort(List<OrderBy> orders) {
        fOrders = orders;
    }

    public List<OrderBy> getOrders() {
        return fOrders;
    }
}
