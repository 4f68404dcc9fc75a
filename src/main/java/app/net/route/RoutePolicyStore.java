/*
 * Process-wide holder of the current RouteReadMigrationPolicy. It is created lazily through a
 * holder class and starts with the disabled policy. The volatile field makes each new policy
 * visible to every thread.
 */
package app.net.route;

import com.chat.base.net.route.RouteReadMigrationPolicy;

public final class RoutePolicyStore {

    private static final class InstanceHolder {
        static final RoutePolicyStore INSTANCE = new RoutePolicyStore();
    }

    public static RoutePolicyStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private volatile RouteReadMigrationPolicy policy = RouteReadMigrationPolicy.disabled();

    public void setPolicy(RouteReadMigrationPolicy policy) {
        this.policy = policy;
    }

    private RoutePolicyStore() {}
}
