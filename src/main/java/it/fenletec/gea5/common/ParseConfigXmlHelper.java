/*
 * Turns a configuration XML string into a ReadingConfig that holds a list of view objects.
 * parseConfigXml first strips newlines and turns &lt;/&gt; back into markup. It then walks the
 * pull-parser events. A start tag for a view element creates a fresh view object and records its
 * name in nodeView. TEXT events store their text in labelTxt. The end tag of a leaf element passes
 * labelTxt to a setter, which picks its target object by nodeView. The end tag of a view element
 * appends that object to readingConfig.views. All of this state lives in instance fields shared by
 * the setters, so one instance handles one parse at a time.
 */
package it.fenletec.gea5.common;

import android.graphics.Color;
import android.util.Log;

import com.google.common.primitives.Ints;

import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.config.reading.ReadingConfigViewAvviso;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimentoV;
import it.fenletec.gea5.config.reading.ReadingConfigViewCheckTag;
import it.fenletec.gea5.config.reading.ReadingConfigViewLettura;
import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzino;
import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzinoConsumabili;
import it.fenletec.gea5.config.reading.ReadingConfigViewPhoto;
import it.fenletec.gea5.config.reading.ReadingConfigViewPrinter;
import it.fenletec.gea5.config.reading.ReadingConfigViewSegnalazioni;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParseConfigXmlHelper {


    /**
     * Created when the Views start tag is read; every view end tag appends to its views list, so a
     * Views element must open before the first view element closes.
     */
    private ReadingConfig readingConfig;
    /**
     * Each current* field holds the object made by the latest start tag of its kind; leaf setters
     * write into it and the matching end tag adds it to readingConfig.
     */
    private ReadingConfigViewLettura currentReadingLettura;
    private ReadingConfigViewCensimento currentReadingCensimento;
    private ReadingConfigViewCensimentoV currentReadingCensimentoV;
    private ReadingConfigViewPrinter currentReadingPrinter;
    private ReadingConfigViewPhoto currentReadingPhoto;
    private ReadingConfigViewSegnalazioni currentReadingSegnalazione;
    private ReadingConfigViewAct currentReadingActivity;
    private ReadingConfigViewCheckTag currentReadingCheckTag;
    private ReadingConfigViewAvviso currentReadingAvviso;
    private ReadingConfigViewMagazzino currentReadingMagazzino;
    private ReadingConfigViewMagazzinoConsumabili currentReadingMagazzinoConsumabili;
    /**
     * Text of the most recent TEXT event. End-tag handlers read it, so a leaf's value is the text
     * just before its end tag. It is cleared at each start tag, so an empty leaf such as <Label/>
     * receives an empty string.
     */
    private String labelTxt;
    /**
     * Name of the view element opened last. It is not cleared when that view closes, so a leaf
     * that follows a closed view is still routed to that view. Setters compare it to fixed names
     * ignoring case.
     */
    private String nodeView;

    /**
     * Construction only calls initReadingConfigView, whose body is empty; the fields get their
     * starting values inside parseConfigXml instead.
     */
    public ParseConfigXmlHelper(){
        initReadingConfigView();
    }
    private void initReadingConfigView() {
    }
    /**
     * The parser reads the prepared string through a StringReader and starts positioned at
     * START_DOCUMENT.
     */
    private XmlPullParser setNewXmlPullParser(XmlPullParserFactory parserFactory, String configXML) throws XmlPullParserException {
        XmlPullParser parser = parserFactory.newPullParser();
        parser.setInput(new StringReader(configXML));
        return parser;
    }
    /**
     * With namespace awareness on, getName returns local names without a prefix, so a tag written
     * as x:Label still matches "Label" in the comparisons below.
     */
    private XmlPullParserFactory setXmlPullParserFactoryInstance() throws XmlPullParserException {
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        return parserFactory;
    }

    /**
     * Builds a fresh ReadingConfig from one XML string. Malformed markup, which includes markup
     * made malformed by the &lt;/&gt; replacement, makes the parser throw XmlPullParserException.
     * An Integer.parseInt failure in a leaf setter escapes as NumberFormatException.
     */
    public ReadingConfig parseConfigXml(String configXML) throws XmlPullParserException, IOException {

// initialize all object to null for each config acess

        currentReadingLettura=null;
        readingConfig = null;
        // currentReadingMagazzino and currentReadingMagazzinoConsumabili are not
        // reset here, so they keep their objects from an earlier call until a new
        // Magazzino tag replaces them.
        currentReadingCensimento=null;
        currentReadingCensimentoV = null;
        currentReadingPrinter = null;
        currentReadingPhoto = null;
        currentReadingSegnalazione = null;
        currentReadingActivity = null;
        currentReadingCheckTag = null;
        currentReadingAvviso = null;
        nodeView = null;

        // REPLACE NEWLINES in XML File if exists..
        String correctedXml = configXML.replaceAll("\n", "");
        // REPLACE HTML TNTIES
        correctedXml = correctedXml.replaceAll("&lt;", "<");
        // Escaped markup becomes real markup here, so "&lt;Views&gt;" is parsed as a Views
        // element. Other entities such as &amp; are left for the parser.
        correctedXml = correctedXml.replaceAll("&gt;", ">");

        // At this point newlines have been removed rather than turned into spaces, so text broken
        // across lines is joined, e.g. "Foto\nContatore" becomes "FotoContatore". Only "\n" is
        // removed; a carriage return from a CRLF file stays in the text.
        Log.d("LOG_XML", "CONFIGRATION XML FILE  " +correctedXml );
        // Factory and parser are created anew on every call, so nothing carries over from one
        // document to the next except the fields noted above.
        XmlPullParserFactory parserFactory = setXmlPullParserFactoryInstance();
        XmlPullParser parser = setNewXmlPullParser(parserFactory, correctedXml);

        // The first event is START_DOCUMENT, which matches no case below; the loop simply advances
        // past it.
        int eventType = parser.getEventType();

        // Each pass handles one event and then calls next() at the bottom. For
        // <Label>Lettura</Label> the start tag clears labelTxt, the TEXT event sets it to
        // "Lettura", and the end tag calls setLabelValue.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagname;
            // getName is null for TEXT events, which is why only the START_TAG and END_TAG cases
            // use tagname.
            tagname = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Clearing here keeps the text of an earlier element from leaking into the
                    // next leaf; an empty <PhotoIndex/> therefore reaches Integer.parseInt with
                    // "", which throws.
                    labelTxt = "";
                    // Matching ignores case, so "views" and "VIEWS" also start a new
                    // ReadingConfig; a second Views element would replace the first and drop its
                    // views.
                    if (isEqualTagName(tagname, "Views")) {
                        readingConfig = new ReadingConfig();
                    } else if (isEqualTagName(tagname,"Lettura")) {
                        // A new object per start tag means two Lettura blocks produce two separate
                        // entries in views, each with its own values.
                        currentReadingLettura = new ReadingConfigViewLettura();
                        nodeView ="Lettura";
                    } else if (isEqualTagName(tagname,"Censimento")) {
                        currentReadingCensimento = new ReadingConfigViewCensimento();
                        nodeView ="Censimento";
                    }
                    else if (tagname.equalsIgnoreCase("Printer")){
                        currentReadingPrinter = new ReadingConfigViewPrinter();
                        nodeView ="Printer";
                    }
                    else if (isEqualTagName(tagname,"Photo")){
                        currentReadingPhoto = new ReadingConfigViewPhoto();
                        nodeView ="Photo";
                    }
                    else if (isEqualTagName(tagname,"Segnalazione")) {
                        currentReadingSegnalazione = new ReadingConfigViewSegnalazioni();
                        nodeView = "Segnalazione";
                    } else if (isEqualTagName(tagname, "Censimento_V")) {
                        currentReadingCensimentoV = new ReadingConfigViewCensimentoV();
                        nodeView = "Censimento_V";
                    }
                    else if (isEqualTagName(tagname,"Attivita")) {
                        currentReadingActivity = new ReadingConfigViewAct();
                        nodeView="Attivita";
                    }
                    else if (isEqualTagName(tagname, "TagCheck")){
                        currentReadingCheckTag = new ReadingConfigViewCheckTag();
                        nodeView= "TagCheck";
                    } else if (isEqualTagName(tagname, "Magazzino")){
                        currentReadingMagazzino = new ReadingConfigViewMagazzino();
                        nodeView = "Magazzino";
                    } else if (isEqualTagName(tagname, "MagazzinoConsumabili")){
                        currentReadingMagazzinoConsumabili = new ReadingConfigViewMagazzinoConsumabili();
                        nodeView = "MagazzinoConsumabili";
                    }
                    else if (isEqualTagName(tagname, "RegularExpressions")){
                        // Creates the list on the Attivita object opened earlier; an Attivita
                        // start tag must come first. nodeView is not changed, so later leaves
                        // still go to Attivita.
                        currentReadingActivity.regularExpressions = new ArrayList<>();
                    }
                    else if (isEqualTagName(tagname, "RegularExpression")){
                        // Appends an empty entry. The RegularExpressionCode and
                        // RegularExpressionFieldName leaves that follow fill whichever entry is
                        // last in the list.
                        currentReadingActivity.regularExpressions.add(new ReadingConfigViewAct.RegularExpression());
                    }
                    else if (isEqualTagName(tagname, "Avviso")){
                        currentReadingAvviso = new ReadingConfigViewAvviso();
                        nodeView = "Avviso";
                    }
                    break;


                // End tags either close a view, which appends its object, or close a leaf, which
                // stores the current labelTxt through a setter.
                case XmlPullParser.END_TAG:
                    if (isEqualTagName(tagname,"Lettura")){
                        // Appending at the end tag means the object already carries all its leaf
                        // values. views ends up in the order the view elements close.
                        readingConfig.views.add(currentReadingLettura);
                    } else if (isEqualTagName(tagname,"Censimento")) {
                        readingConfig.views.add(currentReadingCensimento);
                    } else if (isEqualTagName(tagname, "Censimento_V")) {
                        readingConfig.views.add(currentReadingCensimentoV);
                    }
                    else if (tagname.equalsIgnoreCase("Printer")){
                        readingConfig.views.add(currentReadingPrinter);
                    }
                    else if (isEqualTagName(tagname,"Photo")){
                        readingConfig.views.add(currentReadingPhoto);
                    }
                    else if (isEqualTagName(tagname,"Segnalazione")){
                        readingConfig.views.add(currentReadingSegnalazione);
                    }
                    else if (isEqualTagName(tagname,"Attivita")) {
                        readingConfig.views.add(currentReadingActivity);
                    } else if (isEqualTagName(tagname, "Magazzino")){
                        readingConfig.views.add(currentReadingMagazzino);
                    } else if (isEqualTagName(tagname, "MagazzinoConsumabili")){
                        readingConfig.views.add(currentReadingMagazzinoConsumabili);
                    }
                    else if (isEqualTagName(tagname, "TagCheck")){
                        readingConfig.views.add(currentReadingCheckTag);
                    } else if (isEqualTagName(tagname, "Avviso")){
                        readingConfig.views.add(currentReadingAvviso);
                    } else if (isEqualTagName(tagname, "Label")) {
                        // Routed by nodeView, so the same Label tag fills whichever view is
                        // currently open.
                        setLabelValue(nodeView);
                    } else if (isEqualTagName(tagname,"FieldName")){
                        setFieldNameValue(nodeView);
                    }
                    else if (isEqualTagName(tagname, "IsRequired")) {
                            setRequiredValue(nodeView);
                    } else if (isEqualTagName(tagname, "IsFotoAvviso")) {
                        // Boolean.parseBoolean yields true only for "true" in any case; "1", "yes"
                        // and "" all give false.
                        currentReadingPhoto.isFotoAvviso =Boolean.parseBoolean(labelTxt);
                    } else if (isEqualTagName(tagname, "IsFVSelect")) {
                        currentReadingSegnalazione.IsFVSelect =Boolean.parseBoolean(labelTxt);
                    }
                    else if (isEqualTagName(tagname,"CounterPhotoRequired")) {
                            // Writes to the Avviso object whenever any view is open, not only
                            // inside Avviso.
                            setAvvisoCounterPhotoRequiredValue(nodeView);
                    }
                    else if (isEqualTagName(tagname, "PrintContent")){
                        // PrintContent and the photo-specific tags below ignore nodeView and write
                        // straight to the current Printer, Censimento or Photo object.
                        setPrintContent();
                    } else if (isEqualTagName(tagname, "IsIndented")){
                        setIndentedValue();
                    } else if (isEqualTagName(tagname,"PhotoIndex")){
                        // Uses Integer.parseInt with no catch, so a value such as "2a" stops the
                        // whole parse with NumberFormatException.
                        setPhotoIndexValue();
                    } else if (isEqualTagName(tagname,"ImageResolution")){
                        setImageResolutionValue();
                    }
                    else if (isEqualTagName(tagname,"AddTimestampOverlay")){
                        setAddTimestampOverlay();
                    } else if (isEqualTagName(tagname, "AddDeviceInfoOverlay")){
                        setAddDeviceInfoOverlay();
                    } else if (isEqualTagName(tagname, "AddPdrInfoOverlay")){
                        setAddPdrInfoOverlay();
                    } else if (isEqualTagName(tagname, "AddGpsInfoOverlay")){
                        setAddGpsInfoOverlay();
                    } else if (isEqualTagName(tagname, "AddReadingOverlay")){
                        setAddReadingOverlay();
                    } else if (isEqualTagName(tagname, "AddRilevazioneOverlay")){
                        setAddRilevazioneOverlay();
                    } else if (isEqualTagName(tagname, "AddCustomOverlay")) {
                        setAddCustomOverlay();
                    } else if (isEqualTagName(tagname, "OverlayBgColor")) {
                        // A color string that cannot be parsed is logged and skipped, leaving the
                        // previous color on the Photo object.
                        setCustomOverlayBgColor();
                    } else if (isEqualTagName(tagname, "OverlayFgColor")) {
                        setCustomOverlayFgColor();
                    } else if (isEqualTagName(tagname, "AddRegNumberOverlay")){
                        setAddRegNumberOverlay();
                    } else if (isEqualTagName(tagname, "AddNewRegNumberOverlay")) {
                        setAddNewRegNumberOverlay();
                    }
                    else if (isEqualTagName(tagname, "OrderNumber")) {
                            // Order numbers go through Ints.tryParse, which yields null instead of
                            // throwing on bad text.
                            setOrderNumber(nodeView);
                        }
                        else if (isEqualTagName(tagname,"CloseJob")){
                            // The text inside CloseJob is never read; the tag's presence alone
                            // sets FieldClose to 0.
                            setCloseJob(nodeView);
                        }
                    //currentReadingActivity
                    else if (isEqualTagName(tagname,"ChoiceA")){
                        setChoiceALabel(nodeView);
                    }
                    else if (isEqualTagName(tagname,"ChoiceB")) {
                        setChoiceBLabel(nodeView);
                    }
                    else if (isEqualTagName(tagname,"ActType")){
                        setActivityType(nodeView);
                    }
                    else if (isEqualTagName(tagname,"LastReading")){
                        setLastReading(nodeView);
                    }
                    else if (isEqualTagName(tagname,"TextType")){
                        setActivityTextType(nodeView);
                    }
                    else if (isEqualTagName(tagname,"QrCode")){
                        setActivityQrCode(nodeView);
                    }
                    // regular expression
                    else if(isEqualTagName(tagname, "RegularExpressionCode")){
                        // Fills the entry most recently added by a RegularExpression start tag.
                        currentReadingActivity.regularExpressions.get(currentReadingActivity.regularExpressions.size() - 1).code = labelTxt;
                    }
                    else if(isEqualTagName(tagname, "RegularExpressionFieldName")){
                        currentReadingActivity.regularExpressions.get(currentReadingActivity.regularExpressions.size() - 1).fieldName = labelTxt;
                    }
                    // default value field
                    else if(isEqualTagName(tagname, "DefaultValueField")){
                        // Stored as raw text on the Attivita object, with no view check.
                        currentReadingActivity.defaultValueField = labelTxt;
                    }
                    // articolo
                    else if(isEqualTagName(tagname, "Articolo")){
                        // Only takes effect while nodeView is Magazzino.
                        setArticolo(nodeView);
                    }

                    break;

                case XmlPullParser.TEXT:
                    // Whitespace between elements also arrives here and overwrites labelTxt. That
                    // is harmless because a leaf's end tag follows its own text directly.
                    labelTxt = parser.getText();
                    break;
            }

            // Advances to the next event; when it returns END_DOCUMENT the loop stops and the
            // assembled config is returned.
            eventType = parser.next();
        }

        // Null if this document has no Views element.
        return readingConfig;
    }

    /**
     * Needs only that some view is open, and always writes to currentReadingAvviso. "3" sets 3;
     * "tre" prints a stack trace and leaves the old count.
     */
    private void setAvvisoCounterPhotoRequiredValue(String nodeView_tmp) {
        if (nodeView_tmp!=null)
            try {
                currentReadingAvviso.CounterPhotoRequired = Integer.parseInt(labelTxt);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Ignores case for both arguments. tagname must be non-null because the call is made on it.
     */
    private Boolean isEqualTagName(String tagname, String tagViewName) {
        return tagname.equalsIgnoreCase(tagViewName);
    }
    /**
     * Views with no branch here, Avviso and TagCheck, ignore a Label inside them; a null nodeView,
     * meaning no view opened yet, is skipped.
     */
    private void setLabelValue(String nodeView_tmp){
        if (nodeView_tmp!= null) {
            if (isEqualTagName(nodeView_tmp,"Lettura")) {
                currentReadingLettura.Label = labelTxt;
            } else if (isEqualTagName(nodeView_tmp, "Printer")) {
                currentReadingPrinter.Label = labelTxt;
            } else if (isEqualTagName(nodeView_tmp, "Censimento")) {
                currentReadingCensimento.Label = labelTxt;
            } else if (isEqualTagName(nodeView_tmp, "Censimento_V")) {
                currentReadingCensimentoV.Label = labelTxt;
            } else if (isEqualTagName(nodeView_tmp,"Segnalazione")){
                currentReadingSegnalazione.Label = labelTxt;
            }else if (isEqualTagName(nodeView_tmp, "Photo")) {
                currentReadingPhoto.Label = labelTxt;
            } else if (isEqualTagName(nodeView_tmp,"Attivita"))
                currentReadingActivity.Label = labelTxt;
            else if (isEqualTagName(nodeView_tmp,"Magazzino"))
                currentReadingMagazzino.Label = labelTxt;
            else if (isEqualTagName(nodeView_tmp,"MagazzinoConsumabili"))
                currentReadingMagazzinoConsumabili.Label = labelTxt;
        }
    }

    /**
     * Has no null check like the other setters. A FieldName before any view opens calls
     * equalsIgnoreCase on null and throws NullPointerException.
     */
    private void setFieldNameValue(String nodeView_tmp){
        if (isEqualTagName(nodeView_tmp,"Censimento"))
            currentReadingCensimento.FieldName = labelTxt;
        else if(isEqualTagName(nodeView_tmp,"Segnalazione"))
            currentReadingSegnalazione.FieldName  =labelTxt;
        else if (isEqualTagName(nodeView_tmp,"Attivita"))
            currentReadingActivity.FieldName = labelTxt;
        else if (isEqualTagName(nodeView_tmp,"Magazzino"))
            currentReadingMagazzino.FieldName = labelTxt;
    }
    /**
     * Each matching view gets Boolean.parseBoolean(labelTxt); a null nodeView, or a view name not
     * listed here, leaves every object unchanged.
     */
    private void setRequiredValue(String nodeView_tmp) {
        if (nodeView_tmp != null) {
            if (isEqualTagName(nodeView_tmp,"Printer"))
                currentReadingPrinter.IsRequired = Boolean.parseBoolean(labelTxt);
            else if (isEqualTagName(nodeView_tmp,"Censimento"))
                currentReadingCensimento.IsRequired = Boolean.parseBoolean(labelTxt);
            else if (isEqualTagName(nodeView_tmp,"Attivita"))
                currentReadingActivity.IsRequired = Boolean.parseBoolean(labelTxt);
            else if (isEqualTagName(nodeView_tmp,"Photo"))
                    currentReadingPhoto.isRequired = Boolean.parseBoolean(labelTxt);
            else if (isEqualTagName(nodeView_tmp,"Segnalazione"))
                currentReadingSegnalazione.IsRequired =Boolean.parseBoolean(labelTxt);
            else if (isEqualTagName(nodeView_tmp,"Avviso"))
                currentReadingAvviso.IsRequired =Boolean.parseBoolean(labelTxt);
            else if (isEqualTagName(nodeView_tmp,"Magazzino"))
                currentReadingMagazzino.IsRequired = Boolean.parseBoolean(labelTxt);
            else if (isEqualTagName(nodeView_tmp, "TagCheck"))
                currentReadingCheckTag.IsRequired = Boolean.parseBoolean(labelTxt);
        }
    }

    /**
     * Writes to the current Printer object regardless of nodeView; a Printer start tag must have
     * come earlier.
     */
    public void setPrintContent() {
        currentReadingPrinter.PrintContent = labelTxt;
    }

    /**
     * Logs the raw text before parsing, so the exact value that reached parseBoolean appears in
     * the debug output.
     */
    private void setIndentedValue(){
        Log.d("LOG_XML","is indented ? "+labelTxt);
        currentReadingCensimento.IsIndented = Boolean.parseBoolean(labelTxt);
    }

    /**
     * Integer.parseInt accepts an optional sign and digits only; "3" gives 3, while " 3" or ""
     * throw and end the parse.
     */
    private void setPhotoIndexValue(){
        currentReadingPhoto.PhotoIndex = Integer.parseInt(labelTxt);
    }

    /**
     * Same parsing rule as PhotoIndex; the value is stored as given, with no range check.
     */
    private void setImageResolutionValue(){
        currentReadingPhoto.ImageResolution = Integer.parseInt(labelTxt);
    }

    /**
     * The boolean overlay flags below all follow the same rule: only "true", in any case, turns a
     * flag on.
     */
    private void setAddTimestampOverlay() {
        currentReadingPhoto.addTimestampOverlay = Boolean.parseBoolean(labelTxt);
    }

    private void setAddDeviceInfoOverlay() {
        currentReadingPhoto.addDeviceInfoOverlay = Boolean.parseBoolean(labelTxt);
    }

    private void setAddPdrInfoOverlay() {
        currentReadingPhoto.addPdrInfoOverlay = Boolean.parseBoolean(labelTxt);
    }

    private void setAddGpsInfoOverlay() {
        currentReadingPhoto.addGpsInfoOverlay = Boolean.parseBoolean(labelTxt);
    }

    private void setAddReadingOverlay() {
        currentReadingPhoto.addReadingOverlay = Boolean.parseBoolean(labelTxt);
    }

    /**
     * Color.parseColor accepts #RRGGBB, #AARRGGBB or a color name it knows; "#FF0000" gives opaque
     * red 0xFFFF0000. Bad input throws IllegalArgumentException, which is caught here.
     */
    private void setCustomOverlayBgColor() {
        try {
            int col = Color.parseColor(labelTxt);
            currentReadingPhoto.backgroundOverlayColor = col;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same parsing and failure handling as the background color, stored in foregroundOverlayColor.
     */
    private void setCustomOverlayFgColor() {
        try {
            int col = Color.parseColor(labelTxt);
            currentReadingPhoto.foregroundOverlayColor = col;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Kept as text rather than a boolean, so whatever the tag contains is stored unchanged.
     */
    private void setAddRilevazioneOverlay() {
        currentReadingPhoto.addRilevazioneOverlay = labelTxt;
    }

    /**
     * Also stored as raw text, like the Rilevazione overlay.
     */
    private void setAddCustomOverlay() { currentReadingPhoto.addCustomOverlay = labelTxt; }

    /**
     * Boolean flag set from the tag text.
     */
    private void setAddRegNumberOverlay() {
        currentReadingPhoto.addRegNumberInfoOverlay = Boolean.parseBoolean(labelTxt);
    }

    private void setAddNewRegNumberOverlay() { currentReadingPhoto.addNewRegNumberInfoOverlay = Boolean.parseBoolean(labelTxt); }

    /**
     * Only applies while nodeView is Attivita; inside any other view the choice text is dropped.
     */
    private void setChoiceALabel(String nodeView_tmp){
        if (isEqualTagName(nodeView_tmp,"Attivita"))
            currentReadingActivity.FieldChoiceA = labelTxt;
    }
    /**
     * Same rule as ChoiceA, filling FieldChoiceB.
     */
    private void setChoiceBLabel(String nodeView_tmp){
        if (isEqualTagName(nodeView_tmp,"Attivita"))
            currentReadingActivity.FieldChoiceB = labelTxt;
    }

    /**
     * Stores the activity type as raw text when the open view is Attivita.
     */
    private void setActivityType(String nodeView_tmp){
        if (isEqualTagName(nodeView_tmp,"Attivita"))
            currentReadingActivity.TypeAct = labelTxt;
    }

    /**
     * Applies only inside Lettura; "True" sets true and any other text sets false.
     */
    private void setLastReading(String nodeView_tmp){
        if (isEqualTagName(nodeView_tmp,"Lettura"))
            try {
                currentReadingLettura.LastReading = Boolean.parseBoolean(labelTxt);
            } catch (Exception e){
                currentReadingLettura.LastReading = false;
                e.printStackTrace();
            }
    }

    /**
     * Text type is stored as given when nodeView is Attivita.
     */
    private void setActivityTextType(String nodeView_tmp){
        if (isEqualTagName(nodeView_tmp,"Attivita"))
            currentReadingActivity.TextType = labelTxt;
    }

    /**
     * Only "true", ignoring case, enables the QR code flag on the Attivita object.
     */
    private void setActivityQrCode(String nodeView_tmp){
        if (isEqualTagName(nodeView_tmp,"Attivita"))
            currentReadingActivity.QrCode = Boolean.parseBoolean(labelTxt);
    }

    /**
     * Ints.tryParse returns null for text that is not a plain int or is out of int range: "12"
     * gives 12, while "12a" and "" give null.
     */
    private void setOrderNumber(String nodeView_tmp) {
            if (nodeView_tmp != null) {
                if (isEqualTagName(nodeView_tmp,"Lettura"))
                    currentReadingLettura.FieldOrder = Ints.tryParse(labelTxt);
                else if (isEqualTagName(nodeView_tmp,"Printer"))
                    currentReadingPrinter.FieldOrder = Ints.tryParse(labelTxt);
                else if (isEqualTagName(nodeView_tmp,"Censimento"))
                    currentReadingCensimento.FieldOrder = Ints.tryParse(labelTxt);
                else if (isEqualTagName(nodeView_tmp, "Censimento_V"))
                    currentReadingCensimentoV.FieldOrder = Ints.tryParse(labelTxt);
                else if (isEqualTagName(nodeView_tmp,"Segnalazione"))
                    currentReadingSegnalazione.FieldOrder = Ints.tryParse(labelTxt);
                else if (isEqualTagName(nodeView_tmp,"Photo"))
                    currentReadingPhoto.FieldOrder = Ints.tryParse(labelTxt);
                else if (isEqualTagName(nodeView_tmp,"Attivita"))
                    currentReadingActivity.FieldOrder = Ints.tryParse(labelTxt);
                else if (isEqualTagName(nodeView_tmp,"Magazzino"))
                    currentReadingMagazzino.FieldOrder = Ints.tryParse(labelTxt);
            }
    }

    /**
     * The tag's text is ignored: <CloseJob>false</CloseJob> still sets FieldClose to 0 on the open
     * view.
     */
    private void setCloseJob(String nodeView_tmp){
        if (nodeView_tmp!=null){
            if( isEqualTagName(nodeView_tmp,"Lettura"))
                currentReadingLettura.FieldClose = 0;
            else if(isEqualTagName(nodeView_tmp,"Printer"))
                currentReadingPrinter.FieldClose = 0;
            else if (isEqualTagName(nodeView_tmp,"Censimento"))
                currentReadingCensimento.FieldClose = 0;
            else if (isEqualTagName(nodeView_tmp,"Censimento_V"))
                currentReadingCensimentoV.FieldClose = 0;
            else if (isEqualTagName(nodeView_tmp,"Segnalazione"))
                currentReadingSegnalazione.FieldClose = 0;
            else if(isEqualTagName(nodeView_tmp,"Photo"))
                currentReadingPhoto.FieldClose = 0;
            else if(isEqualTagName(nodeView_tmp,"Attivita"))
                currentReadingActivity.FieldClose = 0;
        }
    }

    /**
     * Stores the article text on the Magazzino object only when that is the open view.
     */
    private void setArticolo(String nodeView_tmp){
        if(isEqualTagName(nodeView_tmp, "Magazzino")){
            currentReadingMagazzino.articolo = labelTxt;
        }
    }




}
