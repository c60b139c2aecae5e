package it.fenletec.gea5.common.reading;

import java.util.List;

/**
 * How a census field is shown and edited, as described by ReadingHelper.getFieldProperties.
 * MaxLength 0 means no limit; CataloghiCategoria names the catalogue (nome_campo) that fills a
 * spinner, IsLocazione fills it with the locazioni, and ComboItems, when not null, gives fixed
 * choices.
 */
public class ReadingFieldProperties {

    public enum ReadingFieldControlTypes {
        Text,
        Spinner
    }

    public enum ReadingFieldDataTypes {
        Text,
        LongText,
        Integer,
        Decimal
    }

    public String Label;
    public ReadingFieldDataTypes DataType;
    public ReadingFieldControlTypes ControlType;
    public int MaxLength;
    public String CataloghiCategoria;
    public boolean IsLocazione;
    public List<ReadingComboItem> ComboItems;

    public ReadingFieldProperties() {
    }

    @Override
    public String toString() {
        return "Label=" + Label + " DataType=" + DataType + " ControlType=" + ControlType
                + " MaxLength=" + MaxLength + " CataloghiCategoria=" + CataloghiCategoria
                + " IsLocazione=" + IsLocazione + " ComboItems=" + (ComboItems != null ? ComboItems.size() : 0);
    }
}
