package com.galrodex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.util.Base64;

/**
 * A self-signed RSA-1024 certificate ("CN=debug") the app can be signed with under Robolectric,
 * whose package manager gives the app no signature of its own. The example and the tests share it.
 */
public final class FakeSigningCert {
    /** The certificate, DER in base64. */
    static final String DER = ""
            + "MIIB/jCCAWegAwIBAgIUOgJnMBPkpB63wbAEgQpDEPFguK8wDQYJKoZIhvcNAQELBQAwEDEOMAwGA1UEAwwFZGVi"
            + "dWcwIBcNMjYxMjE3MTcyOTQ4WhgPMjEyNjExMjMxNzI5NDhaMBAxDjAMBgNVBAMMBWRlYnVnMIGfMA0GCSqGSIb3"
            + "DQEBAQUAA4GNADCBiQKBgQDOQVanlmNztPkK9doyV7Tm8lTCXfadgcwMnhq8pbcJesj9NNBsWWY/WPoiGEGfKexb"
            + "JpdyszOy8YojrmhCTGFjEkNbLJVLC9zjMGSfdza1kbkNOdvzx/Q+3HIbE0O6k5Cf7pac68dN8+jyPRDoHZufs8MD"
            + "7EMSvgzBi7D9HXPaYwIDAQABo1MwUTAdBgNVHQ4EFgQU8V2WK5/hXkK9fqu6ldgJlTvGV1UwHwYDVR0jBBgwFoAU"
            + "8V2WK5/hXkK9fqu6ldgJlTvGV1UwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOBgQBR0mueHHgjjE8o"
            + "bIo6NMGeB7KGMSm6qNHSp38j4UhsXx1R8g6Md9H1K889ms0lSRG5Teu+9MW/ZcIoHapob8vz1Mzz1SeOG/o/0n1B"
            + "2j03GIPN8eC8Xr7Af4C8wi1Z8TsoXg0Vio/60Pa0ei1jhQ9PPCknNGyWlRlXuBI5z+012w==";

    /** Its RSA modulus as lower-case hex. */
    public static final String MODULUS = ""
            + "ce4156a7966373b4f90af5da3257b4e6f254c25df69d81cc0c9e1abca5b7097ac8fd34d06c59663f58fa2218"
            + "419f29ec5b269772b333b2f18a23ae68424c616312435b2c954b0bdce330649f7736b591b90d39dbf3c7f43e"
            + "dc721b1343ba93909fee969cebc74df3e8f23d10e81d9b9fb3c303ec4312be0cc18bb0fd1d73da63";

    /** Makes DER the signature of the app's own package. */
    public static void install(Context context) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature(Base64.decode(DER, Base64.DEFAULT))};
    }
}
