package com.obranex.dashcam;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

// application class where we can initialize stuff.
@ReportsCrashes(
        formUri = "https://reports.example:6984/acra-dashcam/_design/acra-storage/_update/report",
        formUriBasicAuthLogin = "REPORTER_LOGIN",
        formUriBasicAuthPassword = "REPORTER_PASSWORD",
        reportType = HttpSender.Type.JSON,
        httpMethod = HttpSender.Method.PUT,
        disableSSLCertValidation = false,
        formKey = "",
        applicationLogFileLines = 200,
        sendReportsInDevMode = false
)

public class mainAppl extends Application
{
    /**
     * Starts ACRA with the class annotation's configuration: crash reports as JSON sent by HTTP
     * PUT with the last 200 log lines.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        ACRA.init(this);
    }

}
