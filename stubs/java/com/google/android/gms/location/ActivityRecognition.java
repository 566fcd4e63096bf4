// Stand-in for Google Play services (com.google.android.gms.location.ActivityRecognition): entry
// to the activity recognition stand-in.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class ActivityRecognition {
    public static final Api<Api.ApiOptions> API = new Api<>("ActivityRecognition.API");
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();
}
