package it.fenletec.gea5.config.reading;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Parsed reading-form configuration: the views in on-screen order, as built by
 * ParseConfigXmlHelper from a configuration XML.
 */
public class ReadingConfig implements Serializable {
    public List<ReadingConfigView> views = new ArrayList<>();

    public ReadingConfig() {
    }
}
