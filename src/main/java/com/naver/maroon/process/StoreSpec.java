package com.naver.maroon.process;

/**
 * Base of the specs that describe a job writing into a data store; LoadSpec adds what a bulk load
 * needs.
 */
public class StoreSpec {

}
