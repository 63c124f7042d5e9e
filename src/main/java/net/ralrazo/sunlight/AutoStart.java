package net.ralrazo.sunlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStart extends BroadcastReceiver
{
    /**
     * 60,000 milliseconds, which is one minute.
     */
    private static final long REPEAT_TIME = 1000 * 60 ;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
