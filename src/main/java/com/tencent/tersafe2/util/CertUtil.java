package com.tencent.tersafe2.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.tersafe2.TssSdkRuntime;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

/** The RSA modulus of the app's signing certificate. */
public class CertUtil {
	/** @return the modulus as lower-case hex, "" when there is no RSA signing certificate */
	public static String getModulus() {
		try {
			Context context = TssSdkRuntime.getAppContext();
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(info.signatures[0].toByteArray()));
			return ((RSAPublicKey) cert.getPublicKey()).getModulus().toString(16);
		} catch (Throwable e) {
			return "";
		}
	}
}
