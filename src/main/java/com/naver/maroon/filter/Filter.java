package com.naver.maroon.filter;

import java.io.Serializable;

/**
 * A condition on features. SQLHelper reads and writes filters as SQL WHERE text, FilterHelper
 * derives a bounding box from them; both tell the kinds apart by their classes.
 */
public interface Filter extends Serializable {

}
