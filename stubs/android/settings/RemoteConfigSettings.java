package settings;

/**
 * Stand-in for the Firebase Remote Config settings and their builder, which no registry serves
 * (package as this project's imports name it). Written from its one caller, BusConfigManager.
 */
public class RemoteConfigSettings {
    private final long minimumFetchIntervalSeconds;

    private RemoteConfigSettings(long minimumFetchIntervalSeconds) {
        this.minimumFetchIntervalSeconds = minimumFetchIntervalSeconds;
    }

    public static class RemoteConfigSettingsBuilder {
        private long minimumFetchIntervalSeconds;

        public RemoteConfigSettingsBuilder setMinimumFetchInterval(long seconds) {
            minimumFetchIntervalSeconds = seconds;
            return this;
        }

        public RemoteConfigSettings build() {
            return new RemoteConfigSettings(minimumFetchIntervalSeconds);
        }
    }
}
