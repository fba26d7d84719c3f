package com.dravivia.icam.sportdv.app.amba.callback;

/**
 * 基類回調
 *
 */
public interface ResultCallback {

	/**
	 * 返回結果回調方法
	 * 
	 * @param methodName
	 *            調用的方法名稱
	 * @param result
	 *            結果
	 */
	public void onResult(String methodName, String result);
}
