// Stand-in for Google Play services (stubs/play-services): hands a message to a connected watch.
// The status message is null when it arrived and says why otherwise.
package com.google.android.gms.wearable;

import com.google.android.gms.common.PlayServicesHost;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class MessageApi {
    public static class SendMessageResult implements Result {
        private final Status status;

        SendMessageResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
                                                        String path, byte[] data) {
        String statusMessage = null;
        if (!client.isConnected()) {
            statusMessage = "Client not connected";
        } else if (!PlayServicesHost.deliver(nodeId, new MessageEvent("phone", path, data))) {
            statusMessage = "No such watch: " + nodeId;
        }
        return new PendingResult<>(new SendMessageResult(new Status(statusMessage)));
    }
}
