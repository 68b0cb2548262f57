package com.galvivo.ui;

import android.content.Context;
import org.json.JSONObject;

/**
 * The UI module reads the SDK's settings through a Service the SDK hands it (UI.setService).
 */
public interface ConfigurationContract {
    interface UI {
        void setService(Service service);
    }

    interface Service {
        int getConnectTimeoutSeconds();

        String getServiceGameLanguage();

        Context getServiceResourceContext();

        JSONObject getServiceJSONObjectCI();
    }
}
