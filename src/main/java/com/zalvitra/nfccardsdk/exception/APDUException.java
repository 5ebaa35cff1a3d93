/*
 * Carries a failed card status together with the command and response, both kept as uppercase hex,
 * for diagnosis.
 */
package com.zalvitra.nfccardsdk.exception;

/**
 * 指令异常
 */
public class APDUException extends Exception {
	private String apdu;
	private String response;

	public APDUException(String msg, String apdu, String response) {
		super(msg);
		this.apdu = apdu;
		this.response = response;
	}

	public String getApdu() {
		return apdu;
	}

	public String getResponse() {
		return response;
	}
}
