package it.fenletec.gea5.activities.reading.events;

/**
 * Announces that the content section with the given unique id has been expanded or collapsed.
 */
public class ReadingContentSlidingEvent {
	public String FragmentUniqueId;
	public boolean IsExpanded;

	public ReadingContentSlidingEvent(String fragmentUniqueId, boolean isExpanded) {
		this.FragmentUniqueId = fragmentUniqueId;
		this.IsExpanded = isExpanded;
	}
}
