/*
 * Checks whether a file matches an expected MD5 hex string. The file is read in 1024-byte chunks
 * into a MessageDigest, and the digest is turned into hex through BigInteger. Leading zeros are
 * trimmed from the expected value so both sides compare in the same form.
 */
package com.evdelix.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5 {

    public static boolean isFileMd5(String filePath,String md5){
        //防止两边md5格式不一致,导致比较校验失败
        int startIndex=0;
        // BigInteger.toString(16) drops leading zeros, so for an expected "00ab..." the loop stops
        // at index 2 and "ab..." is compared with the computed hex.
        if (md5.startsWith("0")){
            for(int i=0;i< md5.length();i++){
                startIndex = i;
                if (md5.charAt(i) != '0') {
                    break;
                }
            }
        }
        String compareMd5=md5.substring(startIndex);
        return compareMd5.equals(getMd5ByFile(new File(filePath)));
    }

    /**
     * 获取文件的md5值
     */
    private static String getMd5ByFile(File file) {
        // A missing path or a directory yields null, which never equals a String, so isFileMd5
        // then returns false.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream in;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            try {
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Signum 1 treats the digest as a positive number, so the hex output has no minus sign.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        Log.e("_update_","_md5_"+bigInt.toString(16));
        return bigInt.toString(16);
    }
}
