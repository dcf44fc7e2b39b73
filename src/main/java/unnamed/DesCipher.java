/*
 * Wraps a pair of DES ciphers built from one string key and converts between plain strings and
 * lowercase hex ciphertext. Both ciphers are created in the constructor. If that throws, the error
 * is dropped and a cipher field may stay null; encrypt or decrypt then return null.
 */
package unnamed;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {

    public Cipher encryptCipher = null;
    public Cipher decryptCipher = null;

    public DesCipher() {
        this("default_secret_key");
    }

    // 指定密钥构造方法
    public DesCipher(String strKey) {
        try {
            //生成密钥
            Key key = createKey(strKey.getBytes());
            encryptCipher = Cipher.getInstance("DES");
            encryptCipher.init(Cipher.ENCRYPT_MODE, key);
            decryptCipher = Cipher.getInstance("DES");
            decryptCipher.init(Cipher.DECRYPT_MODE, key);
        } catch (Exception ignored) {
        }
    }


    // 加密字符串
    public String encrypt(String data) {
        try {
            // Uses the platform default charset, so decrypt has to run with the same one to get
            // the text back.
            byte[] rawData = data.getBytes();
            byte[] encryptedData = encryptCipher.doFinal(rawData);

            int len = encryptedData.length;
            StringBuffer sb = new StringBuffer(len * 2);
            for (int i = 0; i < len; i++) {
                // Signed bytes are shifted into 0..255, e.g. -1 becomes 255 and gives ff; values
                // below 16 get a leading zero, so 10 gives 0a.
                int v = encryptedData[i];
                while (v < 0) {
                    v += 256;
                }
                if (v < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toString(v, 16));
            }

            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // 解密字符串
    public String decrypt(String data) {
        try {
            byte[] rawData = data.getBytes();
            // Reads two hex digits per byte. An odd-length input throws on its last pair and
            // yields null, as does a non-hex pair or a failure from doFinal.
            byte[] encryptedData = new byte[rawData.length / 2];

            for (int i = 0; i < rawData.length; i = i + 2) {
                String encryptedDatum = new String(rawData, i, 2);
                encryptedData[i / 2] = (byte) Integer.parseInt(encryptedDatum, 16);
            }
            return new String(decryptCipher.doFinal(encryptedData));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 生成密钥
     */
    public final Key createKey(byte[] data) {
        //声明一个8位的字节数组，默认里面都是0
        byte[] buf = new byte[8];
        //将buf数组重新赋值，最多就是赋值到数组的末尾
        for (int i = 0; i < data.length && i < buf.length; i++) {
            //为字节数组的元素重新赋值
            buf[i] = data[i];
        }
        //得到SecretKeySpec对象，参数为密钥数组，通过密钥数组得到对应的密钥
        return new SecretKeySpec(buf, "DES");
    }
}
