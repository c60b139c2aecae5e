package it.fenletec.gea5.activities.reading.events;

/**
 * Carries one field change for a reading: the reading id, the field name and the new value as
 * text; neither constructor sets id.
 */
public class ReadingContentMessageEvent {
	public int id;
	public int Lettura_id;
	public String FieldName;
	public String ValueString;
	
	public ReadingContentMessageEvent(int letturaId, String fieldName, String valueString) {
		this.Lettura_id = letturaId;
		this.FieldName = fieldName;
		this.ValueString = valueString;
	}

	public ReadingContentMessageEvent() { }
}
