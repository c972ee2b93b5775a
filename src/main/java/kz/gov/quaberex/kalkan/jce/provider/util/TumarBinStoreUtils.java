/*
 * Formats dates, distinguished names and key-usage checks for display in a certificate store tool.
 */
package kz.gov.quaberex.kalkan.jce.provider.util;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TumarBinStoreUtils {

    public String parseDateToString(Date date) {
        if (date == null) return null;
        // Uses a fixed day-first pattern in the Asia/Almaty time zone, whatever the JVM default
        // zone is.
        String pattern = "dd.MM.yyyy HH:mm:ss";

        DateFormat df = new SimpleDateFormat(pattern);
        df.setTimeZone(TimeZone.getTimeZone("Asia/Almaty"));
        return df.format(date);
    }

    public String parseDnString(String inpt) {
        String res = "";
        String[] resarr = inpt.split(",");
        for(int i = 0; i< resarr.length; i++){
            // Keeps only the text after each part's first '=', so "CN=Ivanov, O=Org" becomes
            // "Ivanov, Org"; each part must contain '='.
            res+= resarr[i].split("=")[1]+", ";
        }
        res = res.substring(0,res.length()-2);
        return res;
    }

    public boolean containsKeyEnciphermentUsage(X509Certificate x509Certificate){
        if (x509Certificate == null){
            System.err.println("x509Certificate is null");
            return false;
        }
        // getKeyUsage is null when the extension is absent, which gives false; index 2 is
        // keyEncipherment and index 0 digitalSignature.
        boolean[] usages  = x509Certificate.getKeyUsage();
        if(usages != null && usages[2]){
            return true;
        }
        return false;
    }

    public boolean containsDigitalSignatureUsage(X509Certificate x509Certificate){
        if (x509Certificate == null){
            System.err.println("x509Certificate is null");
            return false;
        }
        boolean[] usages  = x509Certificate.getKeyUsage();
        if(usages != null && usages[0]){
            return true;
        }
        return false;
    }
}
