package com.selvemex.android.util;

/**
 * common utility class
 */
public class PubUtil {

    /** * byte array to hexadecimal string */
    public static String BytesToHex(byte[] bindata) {
        String[] data_2_hex = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
        StringBuffer hexstr = new StringBuffer();
        int hb, lb;
        for (int i = 0; i < bindata.length; i++) {
            if (bindata[i] > -1) {
                hb = bindata[i];
            } else {
                hb = bindata[i] + 256;
            }
            lb = hb & 0x0f;
            hb = hb >> 4;
            hexstr.append(data_2_hex[hb]);
            hexstr.append(data_2_hex[lb]);
        }
        return hexstr.toString();
    }

    /** * hexadecimal string to byte array; an odd length is padded with a leading 0 * @throws Exception if the string holds a non-hex character */
    public static byte[] HexToBytes(String hex_data) throws Exception {
        if (hex_data.length() % 2 == 1) {
            hex_data = "0" + hex_data;
        }
        if (hex_data.length() == 0) {
            hex_data = "00";
        }
        byte[] bindata = new byte[hex_data.length() / 2];
        int hb, lb;
        Integer byte_data;
        for (int i = 0; i < hex_data.length() / 2; i++) {
            hb = HexToInt(hex_data.substring(i * 2, i * 2 + 1));
            lb = HexToInt(hex_data.substring(i * 2 + 1, i * 2 + 2));
            if (hb == -1 || lb == -1) {
                throw new Exception("hexData format is error");
            }
            byte_data = (hb << 4) | lb;
            bindata[i] = byte_data.byteValue();
        }

        return bindata;
    }

    /** value of a single hex digit, -1 if it is not one */
    public static int HexToInt(String c) {
        String[] data_2_hex = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };//0-15 corresponding subscript

        c = c.toUpperCase();
        for (int i = 0; i < data_2_hex.length; i++) {
            if (data_2_hex[i].equals(c)) {
                return i;
            }
        }

        return -1;
    }

    /** * hex text bytes to int */
    public static int HexByteToInt(byte[] hex_bytes) throws Exception {
        String hex_str = new String(hex_bytes);
        return HexStrToInt(hex_str);
    }

    /** * hex String to int */
    public static int HexStrToInt(String hex_str) throws Exception {
        byte[] bindata = HexToBytes(hex_str);

        Integer ret = bindata[0] & 0x000000FF;
        for (int i = 1; i < bindata.length; i++) {
            ret = (ret << 8) | (bindata[i] & 0x000000FF);
        }

        return ret.intValue();
    }

    /** * index of the sub array in the source array */
    public static int indexOf(byte[] source, byte[] sub) {
        return indexOf(source, sub, 0);
    }

    /** * index of the sub array in the source array, searching from startIndex * return -1 if sub does not exist, otherwise the start position of sub * source.length<sub.length, return -1 */
    public static int indexOf(byte[] source, byte[] sub, int startIndex){
        if (sub.length > source.length) {
            return -1;
        }

        for (int i = startIndex; i < source.length - sub.length+1; i++) {
            boolean match = true;
            // compare sub with source starting at i
            for (int j = 0; j < sub.length; j++){
                if (sub[j] != source[i+j]){
                    match = false;
                    break;
                }
            }

            // matched, return the start position
            if(match == true){
                return i;
            }
        }
        return -1;
    }

    /** * whether the string is in the array */
    public static boolean inArray(String key, String[] arr) {
        boolean ret = false;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(key)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /** * re-encode a string as UTF-8 */
    public static String toUtf8(String str) {
        String ustr = str;
        try {
            ustr = new String(str.getBytes("UTF-8"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            ustr = str;
        }
        return ustr;
    }

    public static void main(String[] args) throws Exception {
        String source = "wfdwq\r\nwrwerwqe\r\nddddd\r\n\r\nrhyrtehrejhte\r\n";
        indexOf(source.getBytes(), "\r\n".getBytes(), 6);
    }

}
