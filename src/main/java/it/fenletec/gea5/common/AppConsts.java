/*
 * Holds the app's shared constants: preference keys, broadcast actions, XML element names, status
 * and type codes, date patterns, request codes and log tags, grouped into static nested classes by
 * subject. The only built values are the two lookup maps in CensusType, which are filled once when
 * that class initializes and cannot be modified afterwards. Code elsewhere compares incoming
 * strings or ints against these values, so changing a value means data, XML or preferences written
 * with the old value no longer match. AlertHelper, for example, writes its progress under
 * TAG_CHECK, using Log.STEP_CHECK_CONTRACT_ACT as the message or as its prefix.
 */
package it.fenletec.gea5.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so values are read as AppConsts.X or AppConsts.Nested.X without creating
 * an instance.
 */
public class AppConsts
{
    /**
     * *************************
     * Constants: Settings
     * *************************
     */
    public static final String PREF_FIRST_ACTIVATION = "pref_first_activation";
    /**
     * Preference keys are matched by exact text, so renaming a value makes anything saved under
     * the old key unreachable; PREF_TRACKER and PREF_MESSAGGIO_ID hold text that differs from
     * their field names, so search by value when tracing stored data.
     */
    public static final String PREF_KEY_COMPANY_CODE = "PREF_KEY_COMPANY_CODE";
    public static final String PREF_KEY_URL_TRACKER = "PREF_KEY_URL_TRACKER";
    public static final String PREF_TRACKER = "PREF_KEY_TRACKER";
    public static final String PREF_MESSAGGIO_ID = "pref_messagio_id";
    public static final String PREF_BOMB_DAY = "GEA_BOMB";


    /**
     * Both actions carry the app package as a prefix, so a receiver filtering on them matches only
     * intents whose action is this exact text.
     */
    public static final String BROADCAST_NEW_MESSAGE_RECEIVED = "it.fenletec.gea5.BROADCAST_NEW_MESSAGE_RECEIVED";
    public static final String BROADCAST_LETTURA_UPDATED = "it.fenletec.gea5.BROADCAST_LETTURA_UPDATED";

    /**
     * Photo: Directory for Photos on SD Card
     */
    public static String STORAGE_PHOTOS_DIR = "photos";

    /**
     * *************************
     * Constants
     * *************************
     */
    //Generic values
    public static final String VALUE_NO_DATA = "NO_DATA";

    // Definizioni Classi range/block
    public static final int FLAG_RANGE_ALERT = 1;
    public static final int FLAG_RANGE_BLOCK = 2;
    public static final int BEEP_TYPE_GOOD = 100;
    public static final int BEEP_TYPE_BAD = 150;
    public static final int PREAVVISO_ATT_PRELIMINARE = 4;
    /**
     * Same single character as SEPARATOR_FIELD, so text split on that separator cannot carry this
     * value as field content without being cut.
     */
    public static final String VALUE_EVERY = "*";

    public static final int TELELETTURA = 1;
    public static final String SEPARATOR_READING = " \n*/* ";
    public static final String SEPARATOR_SPACE = " ";

    /**
     * The four-letter word, not a null reference; it equals what String.valueOf returns for a null
     * object, so it can recognise values that became text from null.
     */
    public static final String STRING_NULL = "null";
    public static final String STRING_EMPTY = "";
    public static final String STRING_DISABLE = "0";

    /**
     * SYMBOL_POINT is a regex metacharacter that matches any character, so wrap it in
     * Pattern.quote before passing it to split or replaceAll; the comma has no special meaning
     * there.
     */
    public static final String SYMBOL_COMMA = ",";
    public static final String SYMBOL_POINT = ".";

    public static final String SPEECH_FIELD_TAKE_PIC = "scatta";

    /**
     * *************************
     * Classes
     * *************************
     */

    public static class WalkBy
    {
        /**
         * Not the same as LetturaMode.WalkBy, which is a String field; this WalkBy is a nested
         * class, so qualify each reference.
         */
        public static final String STEP_DISCOVERING_STARTED = "STEP_DISCOVERING_STARTED";
        public static final String STEP_DISCOVERING_FINISHED = "STEP_DISCOVERING_FINISHED";
    }

    /**
     * Patterns are Java string literals, so every regex backslash is doubled. REG_PRINT_VALUE
     * finds a square-bracketed token whose first character is $, a digit or a letter and whose
     * rest is letters, digits or underscores: in "Totale [$data] ok" group 1 is "[$data]" with the
     * brackets included, while "[_x]" and "[a-b]" do not match. The literal has no ^ anchor, so a
     * find can match anywhere in the text.
     */
    public static class Regex
    {
        // ^(\[[$0-9a-zA-Z][0-9a-zA-Z_]*\])
        public static final String REG_PRINT_VALUE = "(\\[[$0-9a-zA-Z][0-9a-zA-Z_]*\\])";
        public static final String CONST_NEW_LINE = "\n";
    }

    /**
     * *************************
     * FTP Settings
     * *************************
     */
    public static class FtpSettings
    {
        public static final int FtpTimeout = 15000;
        public static final String LavorazionePrefix = "lav";
        public static final String LogsFolder = "applogs";
    }

    /**
     * *************************
     * Reading Anomaly States
     * *************************
     */
    public static class ReadingAnomalyStates
    {
        /**
         * One-letter codes compared as text and distinct within this class; the same letters carry
         * other meanings in other classes, such as A and C in LetturaStatoContatoreCodes, so
         * compare only against the class that matches the field.
         */
        public static final String HIGHER = "A";
        public static final String LOWER = "B";
        public static final String CLOSED_CONSUMING = "C";
        public static final String LOWER_THAN_PREC = "I";
        public static final String EQUAL_TO_PREC = "N";
        public static final String NORMAL = "L";
    }

    /**
     * *************************
     * XML Pull Parser TAGS
     * *************************
     */
    public static class ReadingXmlPullParser
    {
        //Generic TAGS
        public static final String TAG_VIEWS = "Views";
        /**
         * XML element names are case-sensitive, so these values must keep their exact
         * capitalisation; note that TAG_ACTIVITY holds Attivita, not an English word.
         */
        public static final String TAG_PRINTER = "Printer";
        public static final String TAG_PHOTO = "Photo";
        public static final String TAG_LETTURA = "Lettura";
        public static final String TAG_AVVISO = "Avviso";
        public static final String TAG_MAGAZZINO = "Magazzino";
        public static final String TAG_MAGAZZINO_CONSUMABILI = "MagazzinoConsumabili";
        public static final String TAG_SEGNALAZIONE = "Segnalazione";
        public static final String TAG_ACTIVITY = "Attivita";
        public static final String TAG_CENSIMENTO = "Censimento";
        public static final String TAG_CENSIMENTO_V = "Censimento_V";
        public static final String TAG_CHECK_TAG = "TagCheck";
        public static final String TAG_LAST_READING = "LastReading";
        public static final String TAG_LABEL = "Label";

        //ACTIVITY TAGS
        public static class ReadingXmlActivityTag
        {
            /**
             * These sub-element names are lower-case, unlike the capitalised outer tags; several
             * of the same words appear in CataloghiCategorieCodes and CensusType.mapLabel as
             * separate literals, so changing one does not change the others, and GAUGE here is
             * calibro while CensusType.CENS_GAUGE maps to classe.
             */
            public static final String TAG_ACT_LIST_LOCATION = "locazione";
            public static final String TAG_ACT_LIST_CLASS = "classe";
            public static final String TAG_ACT_LIST_GAUGE = "calibro";
            public static final String TAG_ACT_LIST_BUILDER = "fabbricante";
            public static final String TAG_ACT_LIST_MODEL = "modello";
            public static final String TAG_ACT_LIST_BRAND = "marca";
        }

        //Common TAG
        public static class ReadingXmlCommonTag
        {
            public static final String TAG_COMMON_FIELDNAME = "FieldName";
            public static final String TAG_COMMON_ORDER_NUMB = "OrderNumber";
            public static final String TAG_COMMON_INDENTED = "IsIndented";
            public static final String TAG_COMMON_FLAG_CLOSE = "CloseJob";
            public static final String TAG_COMMON_IS_REQUIRED = "IsRequired";
            public static final String TAG_COMMON_IS_FOTO_AVVISO = "IsFotoAvviso";
            public static final String TAG_COMMON_IS_FV_SELECT = "IsFVSelect";
        }

        //ACTIVITY COMMON TAG
        public static final String TAG_ACT_TYPE = "ActType";
        public static final String TAG_ACT_TEXT_TYPE = "TextType";
        public static final String TAG_ACT_DEFAULT_VALUE_FIELD = "DefaultValueField";
        public static final String TAG_ACT_QRCODE = "QrCode";
        /**
         * RegularExpression and RegularExpressions differ only by the final s, so an equals test
         * tells them apart but a startsWith test on the first would also accept the second.
         */
        public static final String TAG_ACT_REGULAREXPRESSION = "RegularExpression";
        public static final String TAG_ACT_REGULAREXPRESSIONS = "RegularExpressions";
        public static final String TAG_ACT_REGULAREXPRESSION_FIELDNAME = "RegularExpressionFieldName";
        public static final String TAG_ACT_REGULAREXPRESSION_CODE = "RegularExpressionCode";

        //CHOICE TAGS
        public static final String TAG_CHOICE_A = "ChoiceA";
        public static final String TAG_CHOICE_B = "ChoiceB";

        //MAGAZZINO COMMON TAG
        public static class ReadingXmlMagazzinoTag
        {
            public static final String TAG_ARTICOLO = "Articolo";
        }

        //AVVISO TAG
        public static class ReadingXmlAvvisoTag
        {
            public static final String TAG_AVVISO_COUNTER_PHOTO_REQUIRED = "CounterPhotoRequired";
        }

        //PHOTO COMMON TAG
        public static class ReadingXmlPhotoTag
        {
            public static final String TAG_PHOTO_ADD_READING = "AddReadingOverlay";
            public static final String TAG_PHOTO_ADD_CUSTOM = "AddCustomOverlay";
            public static final String TAG_PHOTO_OVERLAY_BACKGROUND_COLOR = "OverlayBgColor";
            public static final String TAG_PHOTO_OVERLAY_FOREGROUND_COLOR = "OverlayFgColor";
            public static final String TAG_PHOTO_ADD_DEVICE = "AddDeviceInfoOverlay";
            public static final String TAG_PHOTO_ADD_PDR = "AddPdrInfoOverlay";
            public static final String TAG_PHOTO_ADD_GPS = "AddGpsInfoOverlay";
            public static final String TAG_PHOTO_ADD_TIMESTAMP = "AddTimestampOverlay";
            public static final String TAG_PHOTO_ADD_REGNUMBER = "AddRegNumberOverlay";
            public static final String TAG_PHOTO_ADD_RILEVAZIONE = "AddRilevazioneOverlay";
            public static final String TAG_PHOTO_RESOLUTION = "ImageResolution";
            public static final String TAG_PHOTO_ADD_NEW_REGNUMBER = "AddNewRegNumberOverlay";
            public static final String TAG_PHOTO_INDEX = "PhotoIndex";
        }
    }

    /**
     * *************************
     * Reading: Printer Settings
     * *************************
     */
    public static class ReadingPrinterConfig
    {
        public static final String CURRENTDATETIME = "currentdatetime";
        public static final String DATAMATRIX = "datamatrix";
        public static final String BARCODE = "barcode";
    }

    /**
     * *************************
     * Reading: Position Codes
     * *************************
     */
    public static class ReadingCensimentoPosition
    {
        /**
         * Single-letter codes, all distinct within this class, while the two entries below are
         * six-character strings.
         */
        public static final String POSITION_CODE_BATT = "B";
        public static final String POSITION_CODE_GROUND = "T";
        public static final String POSITION_CODE_POZZ = "P";
        public static final String POSITION_CODE_HORIZ = "O";
        public static final String POSITION_CODE_VERT = "V";
        public static final String POSITION_CODE_LT = "S";
        public static final String POSITION_CODE_RT = "D";

        //valori di ricerca in db per il superamento del limite
        public static final String POSITION_CODE_SINGLE_N = "1TSOLO";
        public static final String POSITION_CODE_SINGLE_P = "1PSOLO";
    }

    /**
     * *************************
     * Reading Configuration: Data Label
     * *************************
     */
    public static class ReadingConfigLabel
    {
        public static final String READING_DEVICE = "Lettura Contatore";
    }

    /**
     * *************************
     * Constants: Letturista scanning modes in app settings and preferences
     * *************************
     */
    public static final int MATRICOLA_SEARCH_MODE_CONTAINS = 0;
    /**
     * Only 0 and 1 are defined; an int from settings outside this pair matches neither constant,
     * so a comparison against them needs its own fallback.
     */
    public static final int MATRICOLA_SEARCH_MODE_ENDS_WITH = 1;

    /**
     * *************************
     * Radio: Names Key in preference file
     * *************************
     */
    public static final String RADIO_KEY_ALARM = "ERROR_FLAGS";                 //allarmi

    /**
     * UTF-8 is a charset every Java platform must support, so a lookup by this name cannot fail as
     * unsupported.
     */
    public static final String ENCODE_UTF8 = "UTF-8";
    /**
     * HmacSHA1 is the standard JCA algorithm name for an HMAC built on SHA-1, which needs a key,
     * not the name of a plain SHA-1 digest.
     */
    public static final String ENCODE_SHA1 = "HmacSHA1";

    public static final String POSITION_LIST = "POSITION_LIST";
    public static final String MODE_NAVIGATION = "MODE_NAVIGATION";

    public static final int ROWS_PER_PAGE = 20; //Righe per pagina

    /*Search Keys for fragment and activity*/
    public static final String READING_SEARCH = "READING_SEARCH";

    /* Constants: Date and Time */
    public static final String DATETIMEFORMAT = "yyyy-MMM-dd HH:mm:ss";
    /**
     * In Java date patterns MM is the numeric month, mm the minute and HH the hour from 0 to 23;
     * DATETIMEFORMAT above uses MMM, which writes the month as locale-dependent text, so its
     * output varies with device language unlike these numeric patterns.
     */
    public static final String DATETIMEFORMAT_NOSEC = "yyyy-MM-dd HH:mm";
    /**
     * SNIFFER and ESITO_CONTATTO differ only in the seconds field; both join date and time with a
     * dash rather than a space.
     */
    public static final String DATETIMEFORMAT_SNIFFER = "dd/MM/yyyy-HH:mm:ss";
    public static final String DATETIMEFORMAT_ESITO_CONTATTO = "dd/MM/yyyy-HH:mm";
    public static final String DATAFINE_FOMRAT_DATE = "yyyy-MM-dd";
    public static final String DATETIME_FORMAT_DATE = "dd/MM/yyyy";
    /**
     * Uses dashes where DATETIME_FORMAT_DATE uses slashes, so text produced by one pattern does
     * not parse with the other.
     */
    public static final String DATETIME_FORMAT_DATE_DELETE = "dd-MM-yyyy";
    public static final String DATETIME_FORMAT_TIME = "HH:mm:ss";
    /**
     * These single-field patterns pull out one part of a date as text, two digits for day and
     * month and four for the year, e.g. dd gives 05 on the fifth day.
     */
    public static final String DATETIME_FORMAT_DATE_DAY = "dd";
    public static final String DATETIME_FORMAT_DATE_MONTH = "MM";
    public static final String DATETIME_FORMAT_DATE_YEAR = "yyyy";

    public static final String DATE_FORMAT_1 = "yyyy-MM-dd HH:mm:ss";
    /**
     * The quoted 'T' is a literal letter between date and time, and Z writes the zone as a signed
     * offset with no colon, such as +0100.
     */
    public static final String DATE_FORMAT_2 = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Negative, so adding it to a date as a number of days moves the date twenty days back.
     */
    public static final int DELETE_DAY_BEFORE = -20;

    /**
     * *************************
     * Reading Navigation Search Field
     * *************************
     */
    public static class QueryField
    {
        public static final String FIELD_ROUTE = "zona";
    }

    /* Constants: Separator */
    public static final String SEPARATOR_FIELD = "*";
    /**
     * The * separator is a regex metacharacter: String.split with it unescaped throws
     * PatternSyntaxException, so quote it first; the underscore needs no escaping.
     */
    public static final String SEPARATOR_FIELD_UND = "_";

    /* CONSTS FIELD DATE&TIME */
    public static final long TIME_DAY_MILLIS = 86400000;
    /**
     * TIME_DAY_MILLIS above is 24 × 60 × 60 × 1000 = 86,400,000; this product is computed in int
     * as 420,000, well within int range, then widened to long, so comparing an elapsed time in
     * milliseconds against it tests for seven minutes.
     */
    public static final long TIME_GPS_GOOD = 1000 * 60 * 7; //7min

    public static final int ACTIVATION_CODE = 123;

    /* TABELLA Tipo Navigazione */
    public static class NavigationType
    {
        /**
         * Consecutive values 0 to 4, all distinct.
         */
        public static final int NAVIGATION_LINEAR = 0;
        public static final int NAVIGATION_GEO = 1;
        public static final int NAVIGATION_ROUTE = 2;
        public static final int NAVIGATION_DEFALCHI = 3;
        public static final int NAVIGATION_MAP = 4;
    }

    /* API */
    public static final String API_BOMB = "function_gea_bomb.php";

    // Definizioni di tipi di rilevazione censite a sistema
    // Lasciare i valori numerici inalterati se non si è sicuri di quello che si fa!
    public static class CensusType
    {
        /**
         * Values run from 0 to 18 and then 20; no constant takes 19. They are the keys of
         * mapCensus and mapLabel, so renumbering a constant moves its map entries with it, but any
         * number stored elsewhere under the old value then resolves to another type or to null.
         */
        public static final int CENS_ACC = 0; //CENS_SUGGESTED_CODE
        public static final int CENS_LOCATION = 1; //locazione
        public static final int CENS_MATR = 2; //CENS_REG NUMBER
        public static final int CENS_NUMB = 3; //cifre
        public static final int CENS_GAUGE = 4; //CENS_CLASS
        public static final int CENS_YEAR = 5;
        public static final int CENS_STREETnUMB = 6;
        public static final int CENS_BUILDER = 7;
        public static final int CENS_MODEL = 8;
        public static final int CENS_BRAND = 9;
        public static final int CENS_CATEGORY = 10;
        public static final int CENS_FLOW = 11;
        public static final int CENS_UBIC = 12;
        public static final int CENS_DATETIME_FIRST = 13; //CENS_DATETIME
        public static final int CENS_GPS = 14;
        public static final int CENS_TYPE_QUAD = 15;
        public static final int CENS_MATERIAL = 16;
        public static final int CENS_ADDRESS_AND_STNUMB = 17;
        public static final int CENS_SEAL = 18;
        public static final int CENS_STNUMB_BAR = 20;

        // Associo la stringa alla riga standard nella tabella readings
        public static final Map<Integer, String> mapCensus = Collections.unmodifiableMap(
                new HashMap<Integer, String>()
                {{
                    // Double-brace initialisation: an anonymous HashMap subclass runs these puts
                    // in its instance initializer, then unmodifiableMap wraps it, so any later put
                    // or remove throws UnsupportedOperationException. Only 17 of the 20 types have
                    // an entry; CENS_DATETIME_FIRST, CENS_GPS and CENS_SEAL have none, so
                    // mapCensus.get(CENS_GPS) returns null while mapCensus.get(CENS_MATR) returns
                    // matricola_nuova.
                    put(CENS_ACC, "acc_nuova");
                    put(CENS_LOCATION, "locazione_nuova");
                    put(CENS_MATR, "matricola_nuova");
                    put(CENS_NUMB, "cifre_nuove");
                    put(CENS_GAUGE, "classe_nuova");
                    put(CENS_YEAR, "anno_nuovo");
                    put(CENS_STREETnUMB, "civico_nuovo");
                    put(CENS_BUILDER, "fabbricante_nuovo");
                    put(CENS_MODEL, "modello_nuovo");
                    put(CENS_BRAND, "marca_nuova");
                    put(CENS_CATEGORY, "categoria_merceologica_nuova");
                    put(CENS_FLOW, "portata_nuova");
                    put(CENS_UBIC, "ubicazione_nuova");
                    put(CENS_TYPE_QUAD, "tipo_quadrante_nuovo");
                    put(CENS_MATERIAL, "materiale_nuovo");
                    put(CENS_ADDRESS_AND_STNUMB, "indirizzo_nuovo");
                    put(CENS_STNUMB_BAR, "barrato_nuovo");
                }});

        // Associo la stringa alla label per la stampa nel modulo
        public static final Map<Integer, String> mapLabel = Collections.unmodifiableMap(
                new HashMap<Integer, String>()
                {{
                    // Same 17 keys as mapCensus and no others; each value here is the mapCensus
                    // value without its trailing _nuovo, _nuova or _nuove, e.g. CENS_NUMB gives
                    // cifre here and cifre_nuove there, and nothing ties the two maps together
                    // except these literals.
                    put(CENS_ACC, "acc");
                    put(CENS_LOCATION, "locazione");
                    put(CENS_MATR, "matricola");
                    put(CENS_NUMB, "cifre");
                    put(CENS_GAUGE, "classe");
                    put(CENS_YEAR, "anno");
                    put(CENS_STREETnUMB, "civico");
                    put(CENS_BUILDER, "fabbricante");
                    put(CENS_MODEL, "modello");
                    put(CENS_BRAND, "marca");
                    put(CENS_CATEGORY, "categoria_merceologica");
                    put(CENS_FLOW, "portata");
                    put(CENS_UBIC, "ubicazione");
                    put(CENS_TYPE_QUAD, "tipo_quadrante");
                    put(CENS_MATERIAL, "materiale");
                    put(CENS_ADDRESS_AND_STNUMB, "indirizzo");
                    put(CENS_STNUMB_BAR, "barrato");
                }});
    }

    /**
     * *************************
     * Device Spent Types
     * *************************
     */
    public static class DeviceSpentType
    {
        /**
         * Values run from 0 to 11 and then 13; no constant takes 12.
         */
        public static final int SPENT_DEFAULT = 0;
        public static final int SPENT_1 = 1;
        public static final int SPENT_2 = 2;
        public static final int SPENT_3 = 3;
        public static final int SPENT_4 = 4;
        public static final int SPENT_5 = 5;
        public static final int SPENT_6 = 6;
        public static final int SPENT_7 = 7;
        public static final int SPENT_8 = 8;
        public static final int SPENT_9 = 9;
        public static final int SPENT_10 = 10;
        public static final int SPENT_11 = 11;
        public static final int SPENT_13 = 13;
    }

    /**
     * *************************
     * Printer Type
     * *************************
     */
    public static class PrinterDevice
    {
        /**
         * Distinct values 0 to 4; DEFAULT is 0, so an int field left at Java's default of zero
         * selects it.
         */
        public static final int DEFAULT = 0;
        public static final int SEWOO = 1;
        public static final int ARGOX = 2;
        public static final int INTERMEC = 3;
        public static final int ZEBRA = 4;
    }

    /**
     * *************************
     * Photo: Resolution and Size
     * *************************
     */
    public static class PhotoResolutionCodes {
        /**
         * Codes are not in size order: 1 is the smallest resolution and 2 the largest, so
         * comparing codes numerically does not compare image sizes.
         */
        public static final int RES_640X480 = 0;
        public static final int RES_320X240 = 1;
        public static final int RES_1024X768 = 2;
    }

    /**
     * *************************
     * Constants - Fornitura
     * *************************
     */
    public static class FornituraCodes
    {
        /**
         * LUCE uses the letter E, not its own initial, so match on the value rather than on the
         * first letter of the name.
         */
        public static final String ACQUA = "A";
        public static final String GAS = "G";
        public static final String LUCE = "E";
        public static final String TELERISCALDAMENTO = "T";
    }

    public static class GestType
    {
        /**
         * Numbers held as strings, so compare with equals; a padded text such as 013 does not
         * match GEST_TYPE_HEAT.
         */
        public static final String GEST_TYPE_HEAT = "13";
        public static final String GEST_TYPE_HEAT_T2 = "81";
        public static final String GEST_TYPE_HEAT_T1 = "80";
    }

    public static class CataloghiCategorieCodes
    {
        /**
         * Each value equals, word for word, the mapLabel value of CENS_GAUGE, CENS_BRAND,
         * CENS_MODEL, CENS_BUILDER, CENS_FLOW, CENS_MATERIAL or CENS_CATEGORY, but as separate
         * literals.
         */
        public static final String CLASSE = "classe";
        public static final String MARCA = "marca";
        public static final String MODELLO = "modello";
        public static final String FABBRICANTE = "fabbricante";
        public static final String PORTATA = "portata";
        public static final String MATERIALE = "materiale";
        public static final String CATEGORIA_MERCEOLOGICA = "categoria_merceologica";
    }

    /**
     * *************************
     * Constants - Tipo Quadrante
     * *************************
     */
    public static class TipoQuadranteCodes
    {
        public static final String NUMERICO = "N";
        public static final String LANCETTE = "L";
    }

    /**
     * *************************
     * Constants - Tipo Rilevazione
     * *************************
     */
    public static class TipoRilevazioneCodes
    {
        /**
         * Both codes start with a capital C and differ only in the second letter, so a
         * one-character test cannot tell them apart.
         */
        public static final String CORRETTORE = "Ct";
        public static final String CORRETTO = "Cr";
    }

    /**
     * *************************
     * Constants - Accessibilita
     * *************************
     */
    public static class AccessibilitaCodes
    {
        public static final String ACCESSIBILE = "A";
        public static final String NON_ACCESSIBILE = "N";
        public static final String PARZIALMENTE_ACCESSIBILE = "P";
    }

    /**
     * *************************
     * Constants - Reading Activities Types
     * *************************
     */
    public static class ActivityReadingType
    {
        /**
         * One-letter codes, all distinct within this class.
         */
        public static final String READING_ACT_LIST = "L";
        public static final String READING_ACT_CHECKLIST = "K";
        public static final String READING_ACT_CHOICE = "C";
        public static final String READING_ACT_TEXT = "T";
    }

    /**
     * *************************
     * Constants - Reading Activities Text Types
     * *************************
     */
    public static class ActivityReadingTextType
    {
        /**
         * Lower-case values with underscores, matched by exact text.
         */
        public static final String READING_ACT_TEXT_SINGLE_NUM = "single_num";
        public static final String READING_ACT_TEXT_SINGLE_TEXT = "single_text";
        public static final String READING_ACT_TEXT_MULTI = "multi";
    }

    /**
     * *************************
     * Constants - Reading Execution Codes
     * *************************
     */
    public static class LetturaEseguitaCodes
    {
        public static final String READING_COMPLETE = "E";   //completata
        public static final String READING_INCOMPLETE = "N"; //incompleta
        public static final String READING_CODE_GIRO = "G";
    }

    /**
     * *************************
     * Constants - Contatore Stato Codes
     * *************************
     */
    public static class LetturaStatoContatoreCodes
    {
        public static final String READING_OPEN = "A";
        public static final String READING_CLOSE = "C";
    }

    /**
     * *************************
     * Constants - Status Codes
     * *************************
     */
    public static class LetturaStatoCodes
    {
        /**
         * Each code is three upper-case letters and all six differ; the field names describe the
         * state, while the value is what gets stored and compared.
         */
        public static final String Empty = "NUL";
        public static final String Assigned = "ASS";
        public static final String Downloaded = "CAR";
        public static final String Sent = "SPE";
        public static final String Reserved = "RIS";
        public static final String Read = "LET";
    }

    /**
     * *************************
     * Constants - Reading Modes
     * *************************
     */
    public static class LetturaMode
    {
        /**
         * Lower-case values, so an exact equals on differently cased text does not match.
         */
        public static final String Manual = "manual";
        public static final String WalkBy = "walkby";
    }

    /**
     * *************************
     * Constants - Sort Types
     * *************************
     */
    public static class LetturaSortTypes
    {
        /**
         * Consecutive values 0 to 9, all distinct.
         */
        public static final int Sequenza = 0;
        public static final int Indirizzo = 1;
        public static final int VieUfficio = 2;
        public static final int GiroLetturista = 3;
        public static final int ZonaLibroPagina = 4;
        public static final int Progressive = 5;
        public static final int Appuntamento = 6;
        public static final int CaricoGiro = 7;
        public static final int ZonaLibroPaginaIstruzione = 8;
        public static final int ProgressivoCaricoZonaLibroPaginaIstruzione = 9;
    }

    /**
     * *************************
     * Presenze Constants - Sort Types
     * *************************
     */
    public static class PreseSortTypes
    {
        public static final int ID = 0;
        public static final int DATETIME = 1;
    }

    /**
     * *************************
     * Constants - Activity Request Types
     * *************************
     */
    public static class ActivityRequestTypes
    {
        //Barcodes: 40000
        public static final int REQ_BARCODE = 40001;
        /**
         * Every request code in this class is distinct, so a result handler can tell each request
         * apart by its number alone.
         */
        public static final int REQ_GEOLOCATION = 40002;

        //Reading Content: 48000
        public static final int REQ_READING_CONTENT_CAMERA = 48001;

        //Reading Content: 49000
        public static final int REQ_READING_CONTENT_PRINTER = 49001;
        public static final int REQ_READING_CONTENT_SIGNATURE = 49002;
        public static final int REQ_READING_CONTENT_PRINTER_WITHOUT_CLOSING = 49003;

        public static final int REQ_READING_CONTENT_PUNTO_PRESA_EDIT = 49004;
        public static final int REQ_READING_CONTENT_PUNTO_EROGAZIONE_EDIT = 49005;

        public static final int REQ_READING_CONTENT_SUMMARY = 49006;

        //Reading Settings: 50000
        public static final int REQ_READING_FILTER = 50001;
        public static final int REQ_SEARCH = 50002;
        public static final int REQ_SORT = 50003;

        //Fragments: 60000
        public static final int REQ_VIEWPAGER_READING = 60000;
        public static final int REQ_VIEWPAGER_READING_FILTER = 60001;
        public static final int REQ_VIEWPAGER_READING_SEARCH = 60002;

        public static final int REQ_SEARCH_FRAGMENT = 6003;
    }

    /**
     * *************************
     * Constants - Activity Actions
     * *************************
     */
    public static class ActivityActions
    {
        public static final String ACTION_CLOSE_APP = "CLOSE_APP";
    }

    public static class MatchedStringsConstants
    {
        /**
         * Each placeholder starts with $, which in a regex replacement or pattern has special
         * meaning, so substitute these with String.replace or quote them before using replaceAll.
         */
        public static final String NOME_LETTURISTA = "$nome_letturista";
        public static final String TELEFONO_LETTURISTA = "$telefono_letturista";
        public static final String INDIRIZZO_COMPLETO = "$indirizzo_completo";
        public static final String LOCALITA_COMPLETA = "$localita_completa";
        public static final String DATA = "$data";
        public static final String ORA = "$ora";
    }

    //log TAG
    public static final String TAG_CHECK = "GEA_CHECK";
    /**
     * Tags group log output; AlertHelper uses TAG_CHECK for its alert checks.
     */
    public static final String TAG_STEP = "GEA_STEP";

    /**
     * Some messages end with a colon and a space so a detail can be appended directly;
     * STEP_CHECK_CONTRACT_ACT has no such ending, and AlertHelper adds suffixes that begin with
     * their own space.
     */
    public static class Log
    {
        public static final String STEP_MAIN_ADMIN = "APERTURA_AMMINISTRAZIONE";
        public static final String STEP_ADMIN_DETAIL = "AMMINISTRAZIONE_DETTAGLIO";
        public static final String STEP_MAIN_MAINTENANCE = "APERTURA_MANUTENZIONE";
        public static final String STEP_MAINTENANCE_DETAIL = "MANUTENZIONE_DETTAGLIO: ";
        public static final String STEP_MAIN_READINGS = "APERTURA_LETTURE";
        public static final String STEP_MAIN_SYNC = "APERTURA_TRASMISSIONE";
        public static final String STEP_READING_NAVIGATION = "APERTURA_LETTURE_NAVIGAZIONE: ";
        public static final String STEP_READING_DETAIL = "LETTURE_DETTAGLIO: ";
        public static final String STEP_READING_SEARCH = "LETTURE_RICERCA";
        public static final String STEP_CHECK_CONTRACT_ACT = "CONTROLLO_APPALTO_ULTIMA_ATTIVITA";
    }
}
