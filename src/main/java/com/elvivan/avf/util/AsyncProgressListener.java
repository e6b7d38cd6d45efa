package com.elvivan.avf.util;

/**
 * 메인 스레드가 아닌 Worker Thread에서 Background 작업을 할 때, <br>
 * progress, complete, error 결과를 메인 스레드로 쉽게 반환해주기 위한 interface.
 * 
 */
public interface AsyncProgressListener<Result> {

	public void onProgressUpdate(float progress);

	public void onComplete(Result result);

	/**
	 * Receives any Throwable, not only Exception, so native and runtime errors also arrive here.
	 */
	public void onError(Throwable e);

}
