// play-services-awareness replacement (not served): fences to add (key, fence, PendingIntent) and keys to remove.
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FenceUpdateRequest {
    public static final class Addition {
        public final AwarenessFence fence;
        public final PendingIntent pendingIntent;

        Addition(AwarenessFence fence, PendingIntent pendingIntent) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
        }
    }

    private final Map<String, Addition> added;
    private final List<String> removed;

    private FenceUpdateRequest(Map<String, Addition> added, List<String> removed) {
        this.added = added;
        this.removed = removed;
    }

    /**
     * Unlike Awareness's FenceUpdateRequest, which exposes no getters, this stub lets its device
     * read the additions and removals it holds.
     */
    public Map<String, Addition> getAddedFences() {
        return added;
    }

    public List<String> getRemovedKeys() {
        return removed;
    }

    public static class Builder {
        private final Map<String, Addition> added = new LinkedHashMap<>();
        private final List<String> removed = new ArrayList<>();

        public Builder addFence(String fenceKey, AwarenessFence fence, PendingIntent pendingIntent) {
            added.put(fenceKey, new Addition(fence, pendingIntent));
            return this;
        }

        public Builder removeFence(String fenceKey) {
            added.remove(fenceKey);
            removed.add(fenceKey);
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest(new LinkedHashMap<>(added), new ArrayList<>(removed));
        }
    }
}
