/*
 * Lists stored messages: each one from CommonsDAO becomes a row holding its body, formatted date
 * and title, shown through a SimpleAdapter.
 */
package it.fenletec.gea5.activities.message;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Messaggio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);


        List<Map<String, String>> adapterData = new ArrayList<Map<String, String>>();
        for (Messaggio messaggio : CommonsDAO.getMessaggioForList()) {
            Map<String, String> itemView = new HashMap<String, String>(2);
            itemView.put("body", messaggio.contenuto);
            // The date and the time each use the device's locale format, joined by a space; the
            // time follows the device's 12- or 24-hour setting.
            itemView.put("date", DateFormat.getMediumDateFormat(this).format(messaggio.data_ora) +
                    " " +
                    DateFormat.getTimeFormat(this).format(messaggio.data_ora));
            itemView.put("title", messaggio.titolo);
            adapterData.add(itemView);
        }

        ListView messageList = (ListView) findViewById(R.id.messageList);
        // The key and view id arrays pair by index: body goes to messageBody, date to messageDate
        // and title to messageTitle.
        messageList.setAdapter(
                new SimpleAdapter(this, adapterData, R.layout.messages_list_row,
                        new String[]{"body", "date", "title"},
                        new int[]{R.id.messageBody, R.id.messageDate, R.id.messageTitle}));

        LogHelper.logActivityNavigation(MessagesActivity.class);

    }

    /**
     * Click handler that closes the message list.
     */
    public void messageBtnCancelClick(View v) {
        finish();
    }
}
