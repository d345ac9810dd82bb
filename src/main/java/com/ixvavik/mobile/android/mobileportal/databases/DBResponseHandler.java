package com.ixvavik.mobile.android.mobileportal.databases;

import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

/*

This interface is implemented by participating Activities in order to provide feedback to the
user of tasks being performed by CouchDb

*/

public interface DBResponseHandler {

    public void handleDBResponse(int response, Sitting sitting);

    public void loadingStatus(Sitting sitting);

}
