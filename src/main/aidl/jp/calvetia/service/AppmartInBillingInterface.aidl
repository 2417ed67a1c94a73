package jp.calvetia.service;

import android.os.Bundle;

interface AppmartInBillingInterface {
	Bundle prepareForBillingService(String appId, String encryptedData);
	int confirmFinishedTransaction(String transactionId, String serviceId, String developerId);
}
