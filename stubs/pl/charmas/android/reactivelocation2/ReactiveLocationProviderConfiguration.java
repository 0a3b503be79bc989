// Stand-in for android-reactive-location2's configuration, as the app builds it.
package pl.charmas.android.reactivelocation2;

public class ReactiveLocationProviderConfiguration {
    /**
     * Nothing reads this flag, unlike the library, which retries when a connection is suspended.
     */
    private final boolean retryOnConnectionSuspended;

    private ReactiveLocationProviderConfiguration(boolean retryOnConnectionSuspended) {
        this.retryOnConnectionSuspended = retryOnConnectionSuspended;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean retryOnConnectionSuspended;

        public Builder setRetryOnConnectionSuspended(boolean retry) {
            retryOnConnectionSuspended = retry;
            return this;
        }

        public ReactiveLocationProviderConfiguration build() {
            return new ReactiveLocationProviderConfiguration(retryOnConnectionSuspended);
        }
    }
}
