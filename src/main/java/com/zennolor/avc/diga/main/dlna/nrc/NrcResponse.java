/*
 * Wraps one public string as the result of a call.
 */
package com.zennolor.avc.diga.main.dlna.nrc;

public class NrcResponse {
	//TODO: リターン値を変えたい場合はここに変数を定義すること
	public String response;
}
