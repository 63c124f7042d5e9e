// Stand-in for Google Play services (stubs/play-services): lists the watches that the host has
// connected; none while the client is not connected.
package com.google.android.gms.wearable;

import com.google.android.gms.common.PlayServicesHost;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {
    public static class GetConnectedNodesResult implements Result {
        private final Status status;
        private final List<Node> nodes;

        GetConnectedNodesResult(Status status, List<Node> nodes) {
            this.status = status;
            this.nodes = nodes;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        List<Node> nodes = new ArrayList<>();
        if (!client.isConnected()) {
            return new PendingResult<>(new GetConnectedNodesResult(new Status("Client not connected"), nodes));
        }
        for (String id : PlayServicesHost.connectedWatches()) {
            nodes.add(new Node(id));
        }
        return new PendingResult<>(new GetConnectedNodesResult(new Status(null), nodes));
    }
}
