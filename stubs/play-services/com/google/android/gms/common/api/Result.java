// Stand-in for Google Play services (stubs/play-services): the result of a call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
