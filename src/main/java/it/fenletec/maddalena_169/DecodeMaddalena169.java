/*
 * Decrypts a hex-encoded radio frame with one key and turns the result into a map of named meter
 * readings. decodeMessage converts the frame and key to bytes and cuts out the application layer.
 * It then decrypts, expands the compact record block, and passes the lowercase hex of that block
 * to parseMessage. parseMessage finds each reading by searching the hex text for a fixed marker
 * and reading the characters that follow, through the three extract helpers. For each reading it
 * records an Interpretation in the shared list and fills a string map, and an exception during
 * decryption or parsing yields an empty map rather than a partial one.
 */
package it.fenletec.maddalena_169;

import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.Interpretation;
import it.fenletec.wmbus.utils.CryptoUtils;
import it.fenletec.wmbus.utils.DifVifBlockHandler;
import it.fenletec.wmbus.utils.HexUtilsDecode;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DecodeMaddalena169 {

  /**
   * Grows by one entry per reading found on every parseMessage call; nothing in this class clears
   * it, so a reused instance keeps the entries of earlier frames.
   */
  public ArrayList<Interpretation> interpretations = new ArrayList<>();

    public Map<String, String> decodeMessage(String frameHex, String key) {
    // decryptMode8 takes a list of keys; here all sixteen entries are the same key, and each one
    // is converted to its own byte array below.
    String[] chiaviHex =
            new String[]{
              key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
            };

    byte[] frame = HexUtilsDecode.hexStringToByteArray(frameHex);

    List<byte[]> listaChiavi = new ArrayList<>();
    for (String chiaveHex : chiaviHex) {
      byte[] chiave = HexUtilsDecode.hexStringToByteArray(chiaveHex);
      listaChiavi.add(chiave);
    }

    // Runs before the try block, so a frame too short for the header check or the chosen offset
    // throws out of decodeMessage instead of returning an empty map.
    String appLayer = getApplicationLayer(frameHex);
    byte[] applicationLayer = HexUtilsDecode.hexStringToByteArray(appLayer);
    try {
      // esegui decifratura
      byte[] risultato = CryptoUtils.decryptMode8(frame, listaChiavi, applicationLayer);
      byte[] response = DifVifBlockHandler.handleCompactFrame(risultato);
      System.out.println("DECODED "+ HexUtils.bytesToHex(risultato).toLowerCase());
      System.out.println("RESPONSE "+ HexUtils.bytesToHex(response).toLowerCase());
      // parseMessage searches lowercase markers first, and lowercasing the hex here lets those
      // searches match without needing the uppercase fallback.
      return parseMessage(HexUtils.bytesToHex(response).toLowerCase());
    } catch (Exception e) {
      e.printStackTrace();
      // A failed decryption, block expansion or number parse returns an empty map, not partial
      // results; one example is several matches joined into more than 16 hex digits.
      return new HashMap<>();
    }
  }

  private String getApplicationLayer(String frame) {
    // Compares hex characters 20 and 21, which are byte 10. The check is case-sensitive, so a
    // frame written with "7b" takes the other branch and its layer starts at byte 13.
    if (frame.substring(20,22).equals("7B")){
      return frame.substring(20);
    }
    else {
      return frame.substring(26);
    }
  }

  /**
   * Each reading follows the same steps: collect every match after its marker, reorder bytes where
   * the value is multi-byte, join the matches, parse them, and add an Interpretation only if
   * something was found. Readings that are missing stay "N/A" in the map.
   */
  private Map<String,String> parseMessage(String message){

    /// Parse Acquisition date
    List<String> extractedDate = extractBitsAfterSequence(message, "046d", 32);
    // If the marker occurs more than once, all matches are concatenated, so "01020304" and
    // "05060708" give a 16-character string; the date is passed on in this byte order, without
    // reversal.
    String date = String.join("", extractedDate);

    Interpretation interpretationExtractedDate = new Interpretation("04", "6d", null, null, date);
    interpretations.add(interpretationExtractedDate);

    // Parse  Diagnostics  8-bit unsigned,
    List<String> extractedDiagnostic = extractBitsAfterSequence(message, "01fd17", 8);
    String diag = String.join("", extractedDiagnostic);
    Object diagInt ="N/A";

    if (!diag.equals("") && !diag.trim().isEmpty()) {
      diagInt = Long.parseUnsignedLong(diag, 16);
      // Shifting left and then arithmetically right by 32 sign-extends the low 32 bits. Values up
      // to 0x7fffffff are unchanged and 0xffffffff would become -1, while a one-byte value such as
      // 0xff stays 255.
      diagInt = (((Long) diagInt) << 32) >>32;

      Interpretation interpretationExtractedDiagnostic = new Interpretation("01", "fd", null, "17", diagInt);
      interpretations.add(interpretationExtractedDiagnostic);
     }


    /// Parse matricola, length read from the frame
    String extractedMatricola = extractBitsAfterSequenceDynamicLenghtMatricola(message, "0dfd11");
    // Recorded even when the marker is missing; in that case both this value and the "matricola"
    // map entry are null.
    Interpretation interpretationMatricola = new Interpretation("0d", "fd", null, "11", extractedMatricola);
    interpretations.add(interpretationMatricola);

    // Parse  Battery life time  2 bytes,
    String batteryTime = extractBitsAfterSequence(message, "02fd74", 16).stream()
            .map(time -> time.substring(2) + time.substring(0, 2))
            .collect(Collectors.joining());

    // The swap above turns each little-endian pair of bytes into reading order, so "3412" becomes
    // "1234", which is 4660. Joining several matches produces one longer number.
    Object extractedBatteryTimeInt = "N/A";

    if (!batteryTime.equals("") && !batteryTime.trim().isEmpty()) {
      extractedBatteryTimeInt = Long.parseUnsignedLong(batteryTime, 16);
      extractedBatteryTimeInt = (((Long) extractedBatteryTimeInt) << 32) >> 32;

      Interpretation interpretationBatteryTime = new Interpretation("02", "fd", null, "74", extractedBatteryTimeInt);
      interpretations.add(interpretationBatteryTime);
    }


    /// Parse Acquisition Date  RSI
    List<String> extractedDateRsi = extractBitsAfterSequence(message, "446d", 32);

    String dateRsi = String.join("", extractedDateRsi);
    Interpretation interpretationDateRsi = new Interpretation("44", "6d", null, null, dateRsi);
    // Added even when no match was found, with an empty string as its value.
    interpretations.add(interpretationDateRsi);

    /// Parse RSI  1 byte
    List<String> extractedRsi = extractBitsAfterSequence(message, "41fd71", 8);

    String rsi = String.join("", extractedRsi);

    Object extractedRsiInt = "N/A";

    if (!rsi.equals("") && !rsi.trim().isEmpty()) {
      Object extractedRsiInt1 = Long.parseUnsignedLong(rsi, 16);
      extractedRsiInt = (((Long) extractedRsiInt1) << 32) >> 32;

      Interpretation interpretationRsi = new Interpretation("41", "fd", null, "71", extractedRsiInt);
      interpretations.add(interpretationRsi);
    }

    /// Parse data storage  2 bytes
    List<String> extractedDataStorage = extractBitsAfterSequence(message, "82046c", 16);

    String dataStorage = extractedDataStorage.stream()
            .map(time -> time.substring(2) + time.substring(0, 2))
            .collect(Collectors.joining());

    Object dataStorageInt = "N/A";

    if (!dataStorage.equals("") && !dataStorage.trim().isEmpty()) {
      Object dataStorageInt1 = Long.parseUnsignedLong(dataStorage, 16);
      dataStorageInt = (((Long) dataStorageInt1) << 32) >> 32;

      Interpretation interpretationDataStorage = new Interpretation("82", "6c", "04", "71", dataStorageInt);
      interpretations.add(interpretationDataStorage);
    }


    //Parse totalizzatore portate orario giorno base

    String portateOrarioGiornoBase = extractBitsAfterSequence(message, "840413", 32).stream()
            .map(time -> {
              // Reverses the four bytes of a match, so "78563412" becomes "12345678".
              if(time.length() == 8){
                return time.substring(6, 8) + time.substring(4, 6) + time.substring(2, 4) + time.substring(0, 2);
              } else {
                return time;
              }
            })
            .collect(Collectors.joining());

    Object extractedPortateOrarioGiornoBaseInt = "N/A";

    if (!portateOrarioGiornoBase.equals("") && !portateOrarioGiornoBase.trim().isEmpty()) {
      // Unlike the other readings, BigInteger.longValue keeps this value unsigned within 64 bits,
      // so "ffffffff" gives 4294967295 rather than -1. A joined result longer than 16 hex digits
      // is cut to its low 64 bits instead of throwing.
      extractedPortateOrarioGiornoBaseInt = new BigInteger(portateOrarioGiornoBase, 16).longValue();
      Interpretation interpretationPortateOrarioGiornoBase = new Interpretation("84", "13", "04", null, extractedPortateOrarioGiornoBaseInt);
      interpretations.add(interpretationPortateOrarioGiornoBase);
    }

    //Parse totalizzatore portate orario giorno variabile

    String extractedPortateOrarioGiornoBaseVariabile = extractBitsAfterSequenceDynamicLenght(message, "d049313");
    Object extractedPortateOrarioGiornoBaseVariabileInt= "N/A";

    // The helper returns null when the marker is absent or the length byte would pass the end of
    // the text, and an empty string when the decoded length is zero.
    if (extractedPortateOrarioGiornoBaseVariabile != null && !extractedPortateOrarioGiornoBaseVariabile.equals("") && !extractedPortateOrarioGiornoBaseVariabile.trim().isEmpty()) {
      extractedPortateOrarioGiornoBaseVariabileInt = Long.parseUnsignedLong(extractedPortateOrarioGiornoBaseVariabile, 16);
      extractedPortateOrarioGiornoBaseVariabileInt = (((Long) extractedPortateOrarioGiornoBaseVariabileInt) << 32) >> 32;
      Interpretation interpretationPortateOrarioGiornoBaseVariabile = new Interpretation("8d", "93", "04", "1f", extractedPortateOrarioGiornoBaseVariabileInt);
      interpretations.add(interpretationPortateOrarioGiornoBaseVariabile);
    }

    // Parse  Totalizzatore backflow fine giorno  3 byte
    String totalizzatoreBackFlowFineGiorno = extractBitsAfterSequence(message, "304933c", 24).stream()
            .map(time -> {
              // Reverses the three bytes of a match, so "563412" becomes "123456".
              if(time.length() == 6){
                return time.substring(4, 6) + time.substring(2, 4) + time.substring(0, 2);
              } else {
                return time;
              }
            })
            .collect(Collectors.joining());

    Object totBackFlowFineGiorno = "N/A";

    if (!totalizzatoreBackFlowFineGiorno.equals("") && !totalizzatoreBackFlowFineGiorno.trim().isEmpty()) {
      totBackFlowFineGiorno = Long.parseUnsignedLong(totalizzatoreBackFlowFineGiorno, 16);
      totBackFlowFineGiorno = (((Long) totBackFlowFineGiorno) << 32) >> 32;

      Interpretation interpretationTotFineMesPrec = new Interpretation("c4", "13", "04", null, totBackFlowFineGiorno);
      interpretations.add(interpretationTotFineMesPrec);
    }

    /// Parse  Flow rate: Massima  2 bytes
    String portataMassima = extractBitsAfterSequence(message, "d2043b", 16).stream()
            .map(time -> time.substring(2) + time.substring(0, 2))
            .collect(Collectors.joining());

    Object portataMassimaInt = "N/A";

    if (!portataMassima.equals("") && !portataMassima.trim().isEmpty()) {
      portataMassimaInt = Long.parseUnsignedLong(portataMassima, 16);
      portataMassimaInt = (((Long) portataMassimaInt) << 32) >> 32;

      Interpretation interpretationPoratatMassimaGiornalieraPrecedente = new Interpretation("d2", "3b", "04", null, portataMassimaInt);
      interpretations.add(interpretationPoratatMassimaGiornalieraPrecedente);
    }

    /// Parse  Flow rate: Minima  2 bytes

    List<String> extractedPoratatMinimaGiornalieraPrecedente = extractBitsAfterSequence(message, "e2043b", 16);

    String portataMinima = extractedPoratatMinimaGiornalieraPrecedente.stream()
            .map(time -> time.substring(2) + time.substring(0, 2))
            .collect(Collectors.joining());

    // Prints the raw matches before the byte swap.
    System.out.println(String.join("", extractedPoratatMinimaGiornalieraPrecedente));

    Object portataMinimaInt = "N/A";

    if (!portataMinima.equals("") && !portataMinima.trim().isEmpty()) {
      portataMinimaInt = Long.parseUnsignedLong(portataMinima, 16);
      portataMinimaInt = (((Long) portataMinimaInt) << 32) >> 32;

      Interpretation interpretationPoratatMinimaGiornalieraPrecedente = new Interpretation("e2", "3b", "04", null, portataMinimaInt);
      interpretations.add(interpretationPoratatMinimaGiornalieraPrecedente);
    }

    /// Parse  Diagnostica precedente  8 bit unsigned
    String diaPrec = extractBitsAfterSequence(message, "8104fd17", 8).stream()
            .map(time -> time.substring(2) + time.substring(0, 2))
            .collect(Collectors.joining());

    // For this one-byte field the swap above leaves each match unchanged, because substring(2) of
    // a two-character string is empty.
    Object diaPrecInt = "N/A";

    if (!diaPrec.equals("") && !diaPrec.trim().isEmpty()) {
      Object diaPrecInt1 = Long.parseUnsignedLong(diaPrec, 16);
      diaPrecInt = (((Long) diaPrecInt1) << 32) >> 32;

      Interpretation interpretationDiaPrec = new Interpretation("81", "fd", "04", "17", diaPrecInt);
      interpretations.add(interpretationDiaPrec);
    }

    /// Parse  Storage T9
    String storageT9 = extractBitsAfterSequence(message, "c2046c", 16).stream()
            .map(time -> time.substring(2) + time.substring(0, 2))
            .collect(Collectors.joining());

    Object storageT9Int = "N/A";

    if (!storageT9.equals("") && !storageT9.trim().isEmpty()) {
      storageT9Int = Long.parseUnsignedLong(storageT9, 16);
      storageT9Int = (((Long) storageT9Int) << 32) >> 32;

      Interpretation interpretationStorageT9 = new Interpretation("c2", "6c", "04", null, storageT9Int);
      interpretations.add(interpretationStorageT9);
    }

    ///Parse Totalizzatore fine mese precedente
    //Total: end day previous month uint_32
    String totFinMesPrec = extractBitsAfterSequence(message, "c40413", 32).stream()
            .map(time -> {
              if(time.length() == 8){
                return time.substring(6, 8) + time.substring(4, 6) + time.substring(2, 4) + time.substring(0, 2);
              } else {
                return time;
              }
            })
            .collect(Collectors.joining());

    Object totFinMesPrecInt = "N/A";

    if (!totFinMesPrec.equals("") && !totFinMesPrec.trim().isEmpty()) {
      Object totFinMesPrecInt1 = Long.parseUnsignedLong(totFinMesPrec, 16);
      totFinMesPrecInt = (((Long) totFinMesPrecInt1) << 32) >> 32;

      Interpretation interpretationTotFineMesPrec = new Interpretation("c4", "13", "04", null, totFinMesPrecInt);
      interpretations.add(interpretationTotFineMesPrec);
    }


    System.out.println(
      "Date: " + HexUtilsDecode.getDate(date) +
      "\nMatricola: " + extractedMatricola +
        "\nDiagnostica: " + diagInt +
        "\nBattery Time: " + extractedBatteryTimeInt +
      "\nDate RSI: " + HexUtils.getDate(dateRsi) +
      "\nRSI: " + extractedRsiInt +
      "\nData Storage: " + dataStorageInt +
      "\nPortate Orario Giorno Base: " + extractedPortateOrarioGiornoBaseInt +
      "\nPortate Orario Giorno Variabile: " + extractedPortateOrarioGiornoBaseVariabileInt +
      "\nTotalizzatore backflow fine giorno: " + totBackFlowFineGiorno +
      "\nPortata Massima: " + portataMassimaInt +
      "\nPortata Minima: " + portataMinimaInt +
      "\nDiagnostica Precedente: " + diaPrecInt +
      "\nStorage T9: " + storageT9Int +
      "\nTotalizzatore Fine Mese Precedente: " + totFinMesPrecInt

    );

    // String concatenation turns each Long into decimal text and keeps "N/A" for readings that
    // were not found.
    Map<String, String> map = new HashMap<>();

    map.put("real_date", HexUtilsDecode.getDate(date) );
    map.put("matricola", extractedMatricola);
    map.put("error_flags", diagInt +"");
    map.put("battery_life", extractedBatteryTimeInt +"");
    map.put("date_rsi", HexUtilsDecode.getDate(dateRsi));
    map.put("rsi", extractedRsiInt + "");
    map.put("data_storage", dataStorageInt+ "");
    map.put("portata_base", extractedPortateOrarioGiornoBaseInt+ "");
    map.put("portata_variabile", extractedPortateOrarioGiornoBaseVariabileInt+ "");
    map.put("portata_max",  portataMassimaInt+ "");
    map.put("portata_min",  portataMinimaInt + "");
    map.put("prec_error_flags", diaPrecInt+ "");
    map.put("storage", storageT9Int + "");
    map.put("totalizzatore_fine_mese_precedente", totFinMesPrecInt + "");

    return map;
  }




  /**
   * Returns every non-overlapping match, scanning left to right, and the marker is found at any
   * character offset, not only at byte boundaries. For 32 bits the group is 8 hex characters, so
   * "046d1a2b3c4d" yields ["1a2b3c4d"]; a bit count that is not a multiple of 4 is rounded down.
   */
  private static List<String> extractBitsAfterSequence(String input, String startSequence, int bits) {
    List<String> results = new ArrayList<>();
    int hexChars = bits / 4; // Each hex character is 4 bits

    // Regex with lowercase sequence
    String regexLower = startSequence.toLowerCase() + "([0-9a-fA-F]{" + hexChars + "})";
    // The marker is placed into the regex as it is; hex digits contain no regex metacharacters, so
    // it matches literally.
    Pattern patternLower = Pattern.compile(regexLower);
    Matcher matcherLower = patternLower.matcher(input);

    // Extract values with lowercase sequence
    while (matcherLower.find()) {
      results.add(matcherLower.group(1));
    }

    // If no results found, try uppercase sequence
    if (results.isEmpty()) {
      // The uppercase marker is tried only when the lowercase one found nothing, so text that
      // mixes both cases returns only the lowercase matches.
      String regexUpper = startSequence.toUpperCase() + "([0-9a-fA-F]{" + hexChars + "})";
      Pattern patternUpper = Pattern.compile(regexUpper);
      Matcher matcherUpper = patternUpper.matcher(input);

      // Extract values with uppercase sequence
      while (matcherUpper.find()) {
        results.add(matcherUpper.group(1));
      }
    }
    return results;
  }


  /**
   * Reads the byte after the first occurrence of the marker as a bit count and returns that many
   * bits rounded up to whole bytes; a length byte of "20" is 32 bits and returns the next 8
   * characters. Only the length byte is bounds-checked, so a value that runs past the end throws
   * StringIndexOutOfBoundsException.
   */
  private static String extractBitsAfterSequenceDynamicLenght(String hexString, String sequence) {
    int index = hexString.indexOf(sequence);
    if (index != -1 && (sequence.length() + index + 2) <= hexString.length()) {
      // length byte after the sequence, with C/D nibbles stripped
      int integerLength = Integer.parseInt (hexString.substring(sequence.length() + index, sequence.length() + index + 2).replaceAll("[CDcd]", ""), 16);
      int chars = calculateNumOfHexChars(integerLength);
      return hexString.substring(sequence.length() + index + 2, sequence.length() + index + 2 + chars);
    }
    return null;
  }

  /**
   * Only the high digit of the byte after the marker is read, as a length in hex characters; the
   * value starts after that byte and spans length minus 2 characters, so 8 gives six. It is
   * reversed byte by byte: "563412" becomes "123456". A digit below 2 throws.
   */
  private static String extractBitsAfterSequenceDynamicLenghtMatricola(String hexString, String sequence) {

    int index = hexString.indexOf(sequence);
    if (index != -1) {
      index += sequence.length();
      if (index < hexString.length()) {
        // Only one hex digit is read, even though the value starts two characters later; the index
        // check above keeps this substring inside the text.
        int length = Integer.parseInt(hexString.substring(index, index + 1), 16);

        System.out.println(length);
        int start = index + 2;
        int end = start + length - 2;
        // If the value would run past the end of the text, null is returned.
        if (end <= hexString.length()) {
          String extracted = hexString.substring(start, end);
          StringBuilder reversed = new StringBuilder();
          // Walks back two characters at a time; for an odd-length slice, Math.max keeps the
          // single first character, so "12345" becomes "45231".
          for (int i = extracted.length(); i > 0; i -= 2) {
            reversed.append(extracted, Math.max(0, i - 2), i);
          }
          return reversed.toString();
        }
      }
    }
    return null;
  }

  /**
   * Rounds a bit count up to whole bytes and doubles it: 12 bits gives 2 bytes and 4 hex
   * characters, and 0 bits gives 0.
   */
  private static int calculateNumOfHexChars (int numOfBits){
    int numOfBytes = (int) Math.ceil((double)numOfBits / 8);
    return numOfBytes*2;
  }

}
