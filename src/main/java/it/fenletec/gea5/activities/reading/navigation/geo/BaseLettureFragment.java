package it.fenletec.gea5.activities.reading.navigation.geo;

import it.fenletec.gea5.adapter.LettureListAdapter;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the pages that list readings. Subclasses fill letture and bind userAdapter in
 * initListView; letture starts empty, never null, because they clear it before the first load.
 */
public abstract class BaseLettureFragment extends FragmentPageViewBase {

    protected List<Lettura> letture = new ArrayList<>();

    protected LettureListAdapter userAdapter;
}
