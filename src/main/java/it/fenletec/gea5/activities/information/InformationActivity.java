/*
 * Shows a read-only summary of the device, the configured REST, FTP, crash-report and update
 * server addresses and usernames, and the current reader's number and name, all taken from
 * AppContext and ServerAddress. Its close handler simply ends the activity.
 */
package it.fenletec.gea5.activities.information;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.ServerAddress;

public class InformationActivity extends BaseActivity {

    // region Override
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        ((TextView) findViewById(R.id.infoDeviceIdLabel)).setText(AppContext.Dispositivo.uid);
        ((TextView) findViewById(R.id.infoAppVersionLabel)).setText("334");
        ((TextView) findViewById(R.id.infoServerLabel)).setText(ServerAddress.Rest.getServerAddress());
        ((TextView) findViewById(R.id.infoFtpServerLabel)).setText(ServerAddress.Ftp.getServerAddress());
        ((TextView) findViewById(R.id.infoUsernameLabel)).setText(ServerAddress.Ftp.getUser());
        ((TextView) findViewById(R.id.infoCrashReportServer)).setText(ServerAddress.CrashReport.getServerAddress());
        ((TextView) findViewById(R.id.infoCrashReportUsernameLabel)).setText(ServerAddress.CrashReport.getUser());
        ((TextView) findViewById(R.id.infoUpdateServer)).setText(ServerAddress.Update.getServerAddress());
        ((TextView) findViewById(R.id.infoDispositivoId)).setText(String.valueOf(AppContext.Dispositivo.dispositivo_id));
        ((TextView)findViewById(R.id.infoTerminale)).setText(String.valueOf(AppContext.Letturista.letturista_numero));
        ((TextView)findViewById(R.id.infoLetturista)).setText(AppContext.Letturista.letturista_nome);
        LogHelper.logActivityNavigation(InformationActivity.class);
    }
    // endregion

    //region Event Handler
    public void informationBtnCancelClick(View view) {
        finish();
    }
    //endregion
}
