/*
 * Immutable connection options for context manager clients, plus one write-once resolvedName that
 * the clients fill from their attribution tag. Equality and hashing cover only the six constructor
 * values, so two options built for the same package compare equal even when their resolved names
 * differ.
 */
package contextmanager;

import android.accounts.Account;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;

public class ContextManagerOptions implements com.google.android.gms.common.api.Api.ApiOptions {
    private final String moduleId;
    private final int featureLevel;
    private final String hostName;
    private final String processName;
    private final int priority;
    private final Account account;

    /**
     * Not final and left out of equals and hashCode; it stays null until the first setResolvedName
     * call.
     */
    private String resolvedName;

    protected ContextManagerOptions(@NonNull String moduleId, int featureLevel, String hostName,
            String processName, int priority, Account account) {

        // Fails at construction on a null moduleId, which is marked NonNull and feeds equals and
        // hashCode.
        Preconditions.checkNotNull(moduleId, "moduleId must not be null");
        this.moduleId = moduleId;

        this.featureLevel = featureLevel;

        this.hostName = hostName;
        this.processName = processName;

        this.priority = priority;
        this.account = account;
    }

    static ContextManagerOptions forPackageName(String packageName) {
        // Example: forPackageName("a.b") gives moduleId a.b, featureLevel 3, priority -1 and a
        // null host, process and account. Two such calls give equal objects with equal hash codes.
        return new ContextManagerOptions(packageName, 3, null, null, -1, null);
    }

    public final int getFeatureLevel() {
        return featureLevel;
    }

    public final int getPriority() { return priority; }

    public final Account getAccount() { return account; }

    public final String getResolvedName() { return resolvedName; }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof keeps equality symmetric if a subclass
        // exists, which the protected constructor permits.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ContextManagerOptions other = (ContextManagerOptions) o;
        return featureLevel == other.featureLevel &&
                priority == other.priority &&
                Objects.equal(moduleId, other.moduleId) &&
                Objects.equal(hostName, other.hostName) &&
                Objects.equal(processName, other.processName) &&
                Objects.equal(account, other.account);

    }

    @NonNull
    public final String getModuleId() {
        return moduleId;
    }

    public final String getProcessName() {
        return processName;
    }

    public final String getHostName() {
        return hostName;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(moduleId, featureLevel, hostName, processName, priority, account);
    }

    // Only the first name set is kept.
    public final void setResolvedName(String resolvedName) {
        // If null is passed first, the field stays open for the next call.
        if (this.resolvedName == null) this.resolvedName = resolvedName;
    }
}
