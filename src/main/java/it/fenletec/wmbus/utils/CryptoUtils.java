/*
 * Decrypts the encrypted part of an application-layer byte array with AES in counter mode.
 * decryptMode8 parses the two configuration bytes at offsets 3 and 4. It then steps a position
 * past optional extension, key-version and unencrypted-length bytes, reads a counter of 2 to 4
 * bytes, and trims trailing bytes to find the ciphertext span. The IV comes from frame bytes 2 to
 * 9 plus the reversed counter, the key is picked from keysList by the 4-bit key index, and
 * aes128CTRDecrypt does the cipher work. requireLength guards each optional read, turning short
 * input into IllegalArgumentException.
 */
package it.fenletec.wmbus.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    //Returns length bits of b starting at bit position start
    private static byte getBitsFromByte(byte b, int start, int length) {
        // Shifting a byte sign-extends it, but the mask keeps only length bits, so 0xB5 with start
        // 4 and length 2 gives (...11111011) & 3 = 3.
        return (byte) ((b >> start) & ((1 << length) - 1));
    }

    public static byte[] decryptMode8(byte[] frame, List<byte[]> keysList, byte[] applicationLayer) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        requireLength(applicationLayer, 5, "application layer");
        requireLength(frame, 10, "frame");
        byte configurationByteLSB = applicationLayer[3];
        byte configurationByteMSB = applicationLayer[4];
        // The low nibble is a key index from 0 to 15, used later to pick from keysList.
        byte KeyID = getBitsFromByte(configurationByteLSB, 0, 4);
        byte CNT = getBitsFromByte(configurationByteLSB, 4, 2);
        byte AuthTag2TimeStamp = getBitsFromByte(configurationByteLSB, 6, 1);
        byte PartialEncryption = getBitsFromByte(configurationByteLSB, 7, 1);
        byte AuthTag1 = getBitsFromByte(configurationByteMSB, 0, 5);
        byte AuthTagAlg = getBitsFromByte(configurationByteMSB, 5, 2);
        byte ConfExt = getBitsFromByte(configurationByteMSB, 7, 1);


        // pos walks the optional header bytes after the five fixed ones; each is present only when
        // its flag is set, and they are read in the order below.
        int pos = 5;
        byte hasKeyVersion = 0;
        if (ConfExt == 1) {
            // could possibly start with a config extension so need to skip it
            requireLength(applicationLayer, pos + 1, "application layer");
            byte configurationByteMSB2 = applicationLayer[pos];
            byte ConfExtAuthID = getBitsFromByte(configurationByteMSB2, 0, 2);
            byte VarConfExt = getBitsFromByte(configurationByteMSB2, 4, 4);
            hasKeyVersion = getBitsFromByte(configurationByteMSB2, 2, 1);
            pos++;
        }

        if (hasKeyVersion == 1) {
            // could start with key version
            requireLength(applicationLayer, pos + 1, "application layer");
            byte VCfg_KeyVersion = applicationLayer[pos];
            pos++;
        }

        byte unencryptedDataLen = 0;
        if (PartialEncryption == 1) {
            //length of the unencrypted part of the data
            requireLength(applicationLayer, pos + 1, "application layer");
            unencryptedDataLen = applicationLayer[pos];
            pos++;
        }

        if (CNT == 0) {
            throw new IllegalArgumentException("Invalid counter size (0)");
        }

        // CNT 1, 2 or 3 gives a counter of 2, 3 or 4 bytes.
        int CounterSize = CNT + 1;
        // Pad and reverse counter
        byte[] Counter = new byte[4];
        requireLength(applicationLayer, pos + CounterSize, "application layer");
        // With CounterSize 2 and bytes a, b the array is [a, b, 0, 0], and reversing all four
        // gives [0, 0, b, a], so the bytes read first end up last and right-aligned.
        System.arraycopy(applicationLayer, pos, Counter, 0, CounterSize);
        reverse(Counter);

        pos += CounterSize;

        int encryptedDataStart = pos;

        // endPos starts at the last index and is moved back over trailing bytes that are not
        // ciphertext.
        int endPos = applicationLayer.length - 1;


        if (AuthTag2TimeStamp == 1) {
            // skip the authentication tag and timestamp fields at the end
            requireLength(applicationLayer, encryptedDataStart + 5, "application layer");
            int authTagLow16 = (applicationLayer[endPos] << 8) | (applicationLayer[endPos - 1] & 0xFF);
            endPos = endPos - 2;
            int authTagHigh24 = (applicationLayer[endPos] << 16) | (applicationLayer[endPos - 1] & 0xFF) << 8 | (applicationLayer[endPos - 2] & 0xFF);
            endPos = endPos - 3;
        }

        // the remainder of the MAC.
        endPos = endPos - 4;
        // The unencrypted length byte is read as unsigned through & 0xFF, so 0x80 removes 128
        // bytes, not -128.
        endPos -= unencryptedDataLen & 0xFF;

        // Example: a 30-byte layer, no optional header bytes, CNT 1: counter at 5-6, start 7,
        // endPos 29 - 4 = 25, length 19. A negative length throws; zero passes and yields an empty
        // result.
        int encryptedDataLen = endPos - encryptedDataStart + 1;
        if (encryptedDataLen < 0) {
            throw new IllegalArgumentException("Invalid encrypted data length " + encryptedDataLen);
        }

        // The 16-byte IV is frame bytes 2 to 9, then the 4 counter bytes, then four zero bytes;
        // the cipher treats the whole IV as a counter raised by one per 16-byte block.
        byte[] iv = new byte[16];
        System.arraycopy(frame, 2, iv, 0, 8);
        System.arraycopy(Counter, 0, iv, 8, 4);

        // keysList is indexed by KeyID, so a list of size 3 rejects KeyID 3 or more; a null entry
        // is rejected below.
        if (keysList.size() <= KeyID) {
            throw new IllegalArgumentException("Not enough keys in list to extract KeyID " + KeyID);
        }
        byte[] key = keysList.get(KeyID);

        // raise exception if key not found
        if (key == null) {
            throw new IllegalArgumentException("Missing key " + KeyID + " for meter ");
        }
        return aes128CTRDecrypt(subArray(applicationLayer, encryptedDataStart, encryptedDataLen), key, iv);
    }

    private static byte[] aes128CTRDecrypt(byte[] text, byte[] passKey, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {


        // Counter mode without padding returns exactly as many bytes as it is given, so the
        // ciphertext needs no block alignment; passKey must be a valid AES key length or init
        // throws InvalidKeyException.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");

        SecretKeySpec keySpec = new SecretKeySpec(passKey, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(text);

    }


    /**
     * Swaps ends toward the middle in place; arrays of length 0 or 1 are left unchanged.
     */
    private static void reverse(byte[] array) {
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }


    private static byte[] subArray(byte[] a, int start, int size) {
        // The caller's length checks keep start + size within a.
        return Arrays.copyOfRange(a, start, start + size);
    }

    /**
     * Throws IllegalArgumentException when data is null or shorter than length, naming the field
     * in the message.
     */
    private static void requireLength(byte[] data, int length, String name) {
        if (data == null || data.length < length) {
            throw new IllegalArgumentException("Invalid " + name + " length, expected at least " + length);
        }
    }


}
