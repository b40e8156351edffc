/*
 * Copies the resultStatus and result entries out of the raw result map. With a null map both
 * fields stay null, and a missing key also gives null.
 */
package com.galrodex.raldevel.view.pay;

import java.util.Map;

/**
 * 支付宝payV2返回的结果
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(Map<String, String> rawResult) {
		if (rawResult == null) {
			return;
		}
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
