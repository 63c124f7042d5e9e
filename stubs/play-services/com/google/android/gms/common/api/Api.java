// Stand-in for Google Play services (stubs/play-services): an API a client may be built with.
package com.google.android.gms.common.api;

public class Api {
}
