package it.fenletec.gea5.db.entities;

/**
 * One choice of a filter list: its value (id), its label and how many readings have it, plus
 * whether the user ticked it. Not a table.
 */
public class ListboxItemWrapper {

    private final String id;
    private final String description;
    private final int countRows;
    private boolean checked;

    public ListboxItemWrapper(String id, String description, int countRows) {
        this.id = id;
        this.description = description;
        this.countRows = countRows;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public int getCountRows() {
        return countRows;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggleChecked() {
        checked = !checked;
    }
}
